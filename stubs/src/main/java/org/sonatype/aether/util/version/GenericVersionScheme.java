/* Stand-in for the host: the generic version scheme of its artifact resolver (made by indexer-core's ArtifactInfo). */
package org.sonatype.aether.util.version;

import org.sonatype.aether.version.VersionScheme;

public class GenericVersionScheme
    implements VersionScheme
{
}
