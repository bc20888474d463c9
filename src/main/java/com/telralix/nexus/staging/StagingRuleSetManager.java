package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.RuleType;

import java.util.Collection;
import java.util.List;

/**
 * Manages the staging rule sets kept in the staging configuration.
 */
public interface StagingRuleSetManager
{
  CStagingRuleSet createRuleSet(CStagingRuleSet ruleSet);

  CStagingRuleSet readRuleSet(String id);

  CStagingRuleSet updateRuleSet(CStagingRuleSet ruleSet);

  void deleteRuleSet(String id);

  List<CStagingRuleSet> listRuleSets();

  /**
   * The rule types the plug-in registers.
   */
  Collection<RuleType> listRuleTypes();
}
