/*
 * Stand-in for the host: a condition whose state an Evaluable gives when it is activated; from then
 * on it listens on the event bus, where subclasses switch it with setSatisfied.
 */
package org.sonatype.nexus.plugins.capabilities.internal.condition;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.Evaluable;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;

public class EvaluableCondition
    implements Condition
{
  private final EventBus eventBus;

  private final Evaluable evaluable;

  private volatile boolean satisfied;

  private boolean active;

  public EvaluableCondition(final EventBus eventBus, final Evaluable evaluable) {
    this.eventBus = checkNotNull(eventBus);
    this.evaluable = checkNotNull(evaluable);
  }

  @Override
  public synchronized Condition activate() {
    if (!active) {
      active = true;
      satisfied = evaluable.isSatisfied();
      eventBus.register(this);
    }
    return this;
  }

  @Override
  public boolean isSatisfied() {
    return satisfied;
  }

  protected void setSatisfied(final boolean satisfied) {
    this.satisfied = satisfied;
  }

  @Override
  public String toString() {
    return satisfied ? evaluable.explainSatisfied() : evaluable.explainUnsatisfied();
  }
}
