/*
 * Stand-in for the host: settings read from the system properties.
 */
package org.sonatype.nexus.util;

public final class SystemPropertiesHelper
{
  private SystemPropertiesHelper() {
  }

  public static String getString(final String key, final String defaultValue) {
    return System.getProperty(key, defaultValue);
  }
}
