package com.telralix.nexus.staging.events;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.events.AbstractEvent;

/**
 * Abstract base staging event that carries <b>any</b> sender (object).
 *
 */
public abstract class AbstractStagingEvent
    extends AbstractEvent<Object>
{
  protected AbstractStagingEvent(final Object sender) {
    // A null sender is rejected with NullPointerException when the event is constructed.
    super(Preconditions.checkNotNull(sender));
  }
}
