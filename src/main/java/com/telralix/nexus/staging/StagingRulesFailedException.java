/*
 * Turns the failed results of staging rule sets into one exception whose message names the
 * repository and then has one line per failure string. The message is built by a static helper
 * because the call to the superclass constructor must come first. With no failures, the message is
 * only the heading.
 */
package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.rule.RuleResult;
import com.telralix.nexus.staging.rule.RuleSetResult;

import java.util.List;

/**
 * Rules of a staging repository failed; the message lists each failure by rule set and rule.
 */
public class StagingRulesFailedException
    extends Exception
{
  public StagingRulesFailedException(final List<RuleSetResult> results, final CStageRepository repository) {
    super(message(results, repository));
  }

  private static String message(final List<RuleSetResult> results, final CStageRepository repository) {
    final StringBuilder message =
        new StringBuilder("Staging rules failed for repository '").append(repository.getId()).append("':");
    for (RuleSetResult ruleSetResult : results) {
      for (RuleResult ruleResult : ruleSetResult.getFailures()) {
        for (String failure : ruleResult.getFailures()) {
          // Each line reads "  <rule set name> / <rule name>: <failure>". For example, a rule set
          // with two failing rules of one failure each adds two lines.
          message.append("\n  ").append(ruleSetResult.getRuleSet().getName()).append(" / ")
              .append(ruleResult.getRule().getName()).append(": ").append(failure);
        }
      }
    }
    return message.toString();
  }
}
