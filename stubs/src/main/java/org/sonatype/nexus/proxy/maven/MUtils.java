/*
 * Stand-in for the host: maven helpers.
 */
package org.sonatype.nexus.proxy.maven;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.sonatype.nexus.proxy.item.StorageFileItem;

public final class MUtils
{
  private MUtils() {
  }

  /**
   * The digest held by a checksum file: its first word (null when it is empty).
   */
  public static String readDigestFromFileItem(final StorageFileItem item) throws IOException {
    try (InputStream in = item.getInputStream()) {
      final String[] words = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+");
      return words[0].isEmpty() ? null : words[0];
    }
  }
}
