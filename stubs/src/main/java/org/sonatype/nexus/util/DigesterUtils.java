/* Stand-in for the host: content digests. */
package org.sonatype.nexus.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class DigesterUtils
{
  private DigesterUtils() {
  }

  /**
   * The SHA-1 of the whole stream (closed afterwards), as lower-case hex.
   */
  public static String getSha1Digest(final InputStream content) {
    try (DigestInputStream in = new DigestInputStream(content, MessageDigest.getInstance("SHA-1"))) {
      in.transferTo(OutputStream.nullOutputStream());
      return HexFormat.of().formatHex(in.getMessageDigest().digest());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
