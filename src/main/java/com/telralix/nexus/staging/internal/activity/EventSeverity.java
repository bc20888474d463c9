package com.telralix.nexus.staging.internal.activity;

/**
 * A wrapper for event severity levels.
 */
public enum EventSeverity
{
  /**
   * A reporting or informational event.
   */
  NORMAL(0),

  /**
   * A notable event that a user might want to know about or could impact something.
   */
  NOTIFY(1);

  private final int value;

  EventSeverity(final int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
  
  /**
   * Threshold, not equality: NORMAL matches every value from 0 up, and NOTIFY matches 1 and above,
   * e.g. NOTIFY.matches(2) is true.
   */
  public boolean matches(final int value) {
    return value >= this.value;
  }
}
