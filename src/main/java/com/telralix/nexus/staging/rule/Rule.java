package com.telralix.nexus.staging.rule;

import java.util.Map;

/**
 * A rule: its name, type and properties, and its evaluation.
 */
public interface Rule
{
  String getName();

  RuleType getRuleType();

  Map<String, String> getProperties();

  RuleResult evaluate();
}
