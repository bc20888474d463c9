/*
 * Stand-in for the host: a validation result collecting messages by property key; valid while empty.
 */
package org.sonatype.nexus.plugins.capabilities.support.validator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sonatype.nexus.plugins.capabilities.ValidationResult;

public class DefaultValidationResult
    implements ValidationResult
{
  private final Map<String, String> violations = new LinkedHashMap<>();

  public DefaultValidationResult add(final String key, final String message) {
    violations.put(key, message);
    return this;
  }

  @Override
  public boolean isValid() {
    return violations.isEmpty();
  }

  @Override
  public Map<String, String> violations() {
    return Collections.unmodifiableMap(violations);
  }
}
