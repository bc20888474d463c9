package com.telralix.nexus.staging.internal;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.sonatype.aether.version.Version;

/**
 * Reads the version of a staging client from its User-Agent, where it names itself with a product
 * token ending in "Client", e.g. "Staging-Client/2.1.0 (Java 17)".
 */
public class NexusClientVersionHelper
{
  private static final Pattern CLIENT = Pattern.compile("[\\w.-]*Client/(\\d{1,9}(?:\\.\\d{1,9})*)");

  /**
   * The client's version, or null when the agent is no such client.
   */
  @Nullable
  public static Version parseVersionFromUserAgent(@Nullable final String userAgent) {
    final Matcher matcher = userAgent == null ? null : CLIENT.matcher(userAgent);
    if (matcher == null || !matcher.find()) {
      return null;
    }
    return new ClientVersion(Arrays.stream(matcher.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray());
  }

  /**
   * The given dotted version ("2.8"), to compare client versions with.
   */
  public static Version version(final String version) {
    return parseVersionFromUserAgent("Client/" + version);
  }

  private static class ClientVersion
      implements Version
  {
    private final int[] parts;

    private ClientVersion(final int[] parts) {
      this.parts = parts;
    }

    @Override
    public int compareTo(final Version other) {
      final int[] that = ((ClientVersion) other).parts;
      for (int i = 0; i < Math.max(parts.length, that.length); i++) {
        final int diff = Integer.compare(i < parts.length ? parts[i] : 0, i < that.length ? that[i] : 0);
        if (diff != 0) {
          return diff;
        }
      }
      return 0;
    }
  }
}
