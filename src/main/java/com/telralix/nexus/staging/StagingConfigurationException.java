package com.telralix.nexus.staging;

/**
 * The staging configuration and the host's configuration don't fit together.
 */
public class StagingConfigurationException
    extends Exception
{
  private static final long serialVersionUID = 1L;

  public StagingConfigurationException(final String message) {
    super(message);
  }

  public StagingConfigurationException(final Throwable cause) {
    super(cause);
  }

  public StagingConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
