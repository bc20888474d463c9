/* Stand-in for the host: the version scheme of its artifact resolver (indexer-core's ArtifactInfo holds one). */
package org.sonatype.aether.version;

public interface VersionScheme
{
}
