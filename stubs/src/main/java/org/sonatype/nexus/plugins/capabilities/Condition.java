/*
 * Stand-in for the host: a condition a capability waits for; the host activates it, then reads it.
 */
package org.sonatype.nexus.plugins.capabilities;

public interface Condition
{
  /**
   * Starts following the state (evaluates it and listens to the events that switch it).
   */
  Condition activate();

  boolean isSatisfied();
}
