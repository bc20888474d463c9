/*
 * Stand-in for the host: kinds of files in the Maven 2 layout, by path.
 */
package org.sonatype.nexus.proxy.maven.gav;

import java.util.regex.Pattern;

public final class M2ArtifactRecognizer
{
  private static final Pattern CHECKSUM = Pattern.compile("\\.(sha1|md5|sha256|sha512)$");

  private M2ArtifactRecognizer() {
  }

  public static boolean isChecksum(final String path) {
    return CHECKSUM.matcher(path).find();
  }

  public static boolean isSignature(final String path) {
    return path.endsWith(".asc");
  }

  /**
   * maven-metadata.xml, and its checksums.
   */
  public static boolean isMetadata(final String path) {
    return CHECKSUM.matcher(path).replaceFirst("").endsWith("maven-metadata.xml");
  }
}
