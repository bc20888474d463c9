/*
 * Stand-in for the host: a configuration that can't be applied.
 */
package org.sonatype.configuration;

public class ConfigurationException
    extends RuntimeException
{
  public ConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
