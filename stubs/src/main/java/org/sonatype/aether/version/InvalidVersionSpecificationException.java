/* Stand-in for the host: a bad version of its artifact resolver (named by indexer-core's ArtifactInfo). */
package org.sonatype.aether.version;

public class InvalidVersionSpecificationException
    extends Exception
{
}
