/*
 * Stand-in for the host: versions in Maven order (maven-artifact's ComparableVersion).
 */
package org.sonatype.nexus.proxy.maven.metadata.operations;

import java.util.Comparator;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class VersionComparator
    implements Comparator<String>
{
  @Override
  public int compare(final String version1, final String version2) {
    return new ComparableVersion(version1).compareTo(new ComparableVersion(version2));
  }
}
