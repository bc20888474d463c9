/*
 * Stand-in for the host: path <-> coordinates of a repository layout (see M2GavCalculator).
 */
package org.sonatype.nexus.proxy.maven.gav;

public interface GavCalculator
{
  /**
   * The coordinates of the path, or null when it is no artifact path of the layout.
   */
  Gav pathToGav(String path);

  String gavToPath(Gav gav);
}
