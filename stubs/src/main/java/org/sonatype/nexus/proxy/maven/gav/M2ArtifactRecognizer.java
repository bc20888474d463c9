/*
 * Stand-in for the host: kinds of files in the Maven 2 layout, by path.
 */
package org.sonatype.nexus.proxy.maven.gav;

public final class M2ArtifactRecognizer
{
  private M2ArtifactRecognizer() {
  }

  public static boolean isChecksum(final String path) {
    return path.endsWith(".sha1") || path.endsWith(".md5") || path.endsWith(".sha256") || path.endsWith(".sha512");
  }

  public static boolean isSignature(final String path) {
    return path.endsWith(".asc");
  }

  /**
   * maven-metadata.xml, and its checksums.
   */
  public static boolean isMetadata(final String path) {
    return path.replaceFirst("\\.(sha1|md5|sha256|sha512)$", "").endsWith("maven-metadata.xml");
  }
}
