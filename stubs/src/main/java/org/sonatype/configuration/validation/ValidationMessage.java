/*
 * Stand-in for the host: one validation finding, on a field (key) of the validated configuration.
 */
package org.sonatype.configuration.validation;

public class ValidationMessage
{
  private final String key;

  private final String message;

  public ValidationMessage(final String key, final String message) {
    this.key = key;
    this.message = message;
  }

  @Override
  public String toString() {
    return key + ": " + message;
  }
}
