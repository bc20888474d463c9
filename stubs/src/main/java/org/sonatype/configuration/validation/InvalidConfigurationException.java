/*
 * Stand-in for the host: a configuration that is invalid, or can't be read.
 */
package org.sonatype.configuration.validation;

import org.sonatype.configuration.ConfigurationException;

public class InvalidConfigurationException
    extends ConfigurationException
{
  public InvalidConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * The message lists the response's errors.
   */
  public InvalidConfigurationException(final ValidationResponse response) {
    super("Invalid configuration: " + response.getValidationErrors(), null);
  }
}
