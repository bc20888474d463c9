package com.telralix.nexus.staging.internal;

/**
 * Various utility methods.
 */
public class StagingUtils
{
  /**
   * Checks if we should ignore this file. Handler should ignore all the files that are considered metadata,
   * as those should not be subject to rule checking and path checking. Note: artifact hashes are NOT
   * metadata!
   *
   * @param path the path of artifact or file
   * @return {@code true} if ignore.
   */
  public static boolean shouldIgnoreFile(final String path) {
    // Root matches assume a path starting with "/". Checksums of maven-metadata.xml are ignored,
    // while checksums of other files are still checked.
    return
        path.startsWith("/.") ||
        path.endsWith("maven-metadata.xml") ||
        path.endsWith("maven-metadata.xml.md5") ||
        path.endsWith("maven-metadata.xml.sha1") ||
        path.endsWith("maven-metadata.xml.sha256") ||
        path.endsWith("maven-metadata.xml.sha512") ||
        path.equals("/repodata/repomd.xml") ||
        path.equals("/archetype-catalog.xml");
  }

  private StagingUtils() {
  }
}
