/*
 * Stand-in for the host: the one event bus of the host (see org.sonatype.nexus.bootstrap.HostEventBus).
 */
package org.sonatype.sisu.goodies.eventbus;

public interface EventBus
{
  EventBus post(Object event);

  EventBus register(Object handler);
}
