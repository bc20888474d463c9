/*
 * Stand-in for the host: base of the events posted on the host's event bus.
 */
package org.sonatype.nexus.events;

public abstract class AbstractEvent<T>
{
  public AbstractEvent(final T eventSender) {
  }
}
