/*
 * Stand-in for the host: the one event bus; events are handed to the @Subscribe methods of the
 * registered handlers on the posting thread.
 */
package org.sonatype.nexus.bootstrap;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.eventbus.EventBus;

@Named
@Singleton
public class HostEventBus
    implements EventBus
{
  private final com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus("host");

  @Override
  public EventBus post(final Object event) {
    bus.post(event);
    return this;
  }

  @Override
  public EventBus register(final Object handler) {
    bus.register(handler);
    return this;
  }
}
