package com.telralix.nexus.staging.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of the rules of one {@link RuleSet}, passed and failed.
 */
public class RuleSetResult
{
  private final RuleSet ruleSet;

  private final List<RuleResult> successes = new ArrayList<>();

  private final List<RuleResult> failures = new ArrayList<>();

  public RuleSetResult(final RuleSet ruleSet) {
    this.ruleSet = ruleSet;
  }

  public RuleSet getRuleSet() {
    return ruleSet;
  }

  public void addSuccess(final RuleResult result) {
    successes.add(result);
  }

  public void addFailure(final RuleResult result) {
    failures.add(result);
  }

  public boolean isSuccessful() {
    return failures.isEmpty();
  }

  public List<RuleResult> getSuccesses() {
    return successes;
  }

  public List<RuleResult> getFailures() {
    return failures;
  }
}
