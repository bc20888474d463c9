/*
 * Evaluates a staging rule by walking the rule's repository from its root. Each evaluation builds
 * a fresh result and walker context and registers a processor supplied by the subclass, which
 * records findings into that result. The result is returned once the walk finishes. Subclasses
 * decide what is visited through getWalkerFilter and what is checked through getWalkerProcessor.
 */
package com.telralix.nexus.staging.rule;

import javax.inject.Inject;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * A simple {@link StagingRuleEvaluator} foundation class.
 * 
 */
public abstract class AbstractStagingRuleEvaluator
    extends ComponentSupport
    implements StagingRuleEvaluator
{
  private Walker walker;

  @Inject
  public void setWalker(final Walker walker) {
    this.walker = walker;
  }

  public RuleResult evaluate(final StagingRule stagingRule) {
    final RuleResult result = new RuleResult(stagingRule);
    final WalkerContext walkerContext =
        new DefaultWalkerContext(stagingRule.getRepository(), new ResourceStoreRequest("/"),
            getWalkerFilter(stagingRule.getRepository()));
    final AbstractStagingRuleWalkerProcessor processor =
        getWalkerProcessor(stagingRule.getRepository(), result);
    walkerContext.getProcessors().add(processor);
    // Exposes the target repository, which may be null, to processors through the walker context
    // under this key.
    walkerContext.getContext().put("targetRepository", stagingRule.getTargetRepository());
    walker.walk(walkerContext);
    return result;
  }

  /**
   * Creates and returns a new {@link WalkerFilter} instance according to which the {@link #walker} instance will walk.
   */
  protected WalkerFilter getWalkerFilter(final Repository repository) {
    // Defaults to the no-argument variant, which throws, so each subclass must override one of the
    // two.
    return getWalkerFilter();
  }

  @Deprecated
  protected WalkerFilter getWalkerFilter() {
    throw new RuntimeException("One of the getWalkerFilter must be overridden, see method javadoc");
  }

  protected abstract AbstractStagingRuleWalkerProcessor getWalkerProcessor(Repository repository, RuleResult ruleResult);

}
