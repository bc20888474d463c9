package com.telralix.nexus.staging.rule;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerProcessor;

/**
 * Base of the walker processors of the staging rules: the repository walked and the result the
 * processor adds its failures to.
 */
public abstract class AbstractStagingRuleWalkerProcessor
    extends WalkerProcessor
{
  private final Repository repository;

  private final RuleResult ruleResult;

  public AbstractStagingRuleWalkerProcessor(final Repository repository, final RuleResult ruleResult) {
    this.repository = repository;
    this.ruleResult = ruleResult;
  }

  public Repository getRepository() {
    return repository;
  }

  public RuleResult getRuleResult() {
    return ruleResult;
  }
}
