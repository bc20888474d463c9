/*
 * Stand-in for the host: the outcome of a capability validation, its messages by property key.
 */
package org.sonatype.nexus.plugins.capabilities;

import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;

public interface ValidationResult
{
  ValidationResult VALID = new DefaultValidationResult();

  boolean isValid();

  Map<String, String> violations();
}
