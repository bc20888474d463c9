/*
 * Fails a staging rule only when the rule's target repository state is promoted. Any other state,
 * null included, adds no failure. It walks no repository content, so it implements
 * StagingRuleEvaluator directly.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.rule.RuleResult;
import com.telralix.nexus.staging.rule.StagingRule;
import com.telralix.nexus.staging.rule.StagingRuleEvaluator;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Rule that fails whenever a 'promote' staging action is attempted and this rule is evaluated.
 */
@Named("no-promotion-allowed-staging")
@Singleton
public class NoPromotionAllowedStagingRuleEvaluator
    implements StagingRuleEvaluator
{
  @Override
  public RuleResult evaluate(final StagingRule stagingRule) {
    final RuleResult result = new RuleResult(stagingRule);

    // The constant sits on the left, so a null target state simply compares unequal.
    if (RepositoryState.promoted == stagingRule.getTargetRepositoryState()) {
      result.addFailure("Promotion not allowed by rule.");
    }

    return result;
  }
}
