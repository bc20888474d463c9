package com.telralix.nexus.staging.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * The failed rules of one {@link RuleSet}.
 */
public class RuleSetResult
{
  private final RuleSet ruleSet;

  private final List<RuleResult> failures = new ArrayList<>();

  public RuleSetResult(final RuleSet ruleSet) {
    this.ruleSet = ruleSet;
  }

  public RuleSet getRuleSet() {
    return ruleSet;
  }

  /**
   * Passed rules are not kept; only the failures are read.
   */
  public void addSuccess(final RuleResult result) {
  }

  public void addFailure(final RuleResult result) {
    failures.add(result);
  }

  public boolean isSuccessful() {
    return failures.isEmpty();
  }

  public List<RuleResult> getFailures() {
    return failures;
  }
}
