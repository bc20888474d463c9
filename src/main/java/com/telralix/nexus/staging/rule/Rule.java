package com.telralix.nexus.staging.rule;

/**
 * A rule: its name and type, and its evaluation.
 */
public interface Rule
{
  String getName();

  RuleType getRuleType();

  RuleResult evaluate();
}
