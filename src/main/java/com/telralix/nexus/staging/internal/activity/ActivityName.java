package com.telralix.nexus.staging.internal.activity;

/**
 * Staging activity names.
 */
public enum ActivityName
{
  open,
  close,
  promote,
  group,
  release,
  drop,
  demote;

  /**
   * Convenience test for a string.
   */
  public boolean matches(final String value) {
    // Exact, case-sensitive match on the constant name; null gives false.
    return name().equals(value);
  }
}
