package com.telralix.nexus.staging.rule;

/**
 * Evaluates the rules of one type; registered as a component named by the rule type's id.
 */
public interface StagingRuleEvaluator
{
  RuleResult evaluate(StagingRule stagingRule);
}
