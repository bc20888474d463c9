/*
 * Stand-in for the host: the errors and warnings a validation found.
 */
package org.sonatype.configuration.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationResponse
{
  private final List<ValidationMessage> errors = new ArrayList<>();

  private final List<ValidationMessage> warnings = new ArrayList<>();

  public void addValidationError(final ValidationMessage message) {
    errors.add(message);
  }

  public void addValidationWarning(final ValidationMessage message) {
    warnings.add(message);
  }

  public List<ValidationMessage> getValidationErrors() {
    return errors;
  }

  public List<ValidationMessage> getValidationWarnings() {
    return warnings;
  }

  /**
   * Adds the other response's errors and warnings to this one.
   */
  public void append(final ValidationResponse other) {
    errors.addAll(other.errors);
    warnings.addAll(other.warnings);
  }
}
