/*
 * Defines the rule type "profile-target-matching-staging" with its display name and description.
 * The same TYPE_ID constant is the @Named value of ProfileTargetMatchingStagingRuleEvaluator, so
 * the two share one identifier.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractRuleType;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Profile Target Matching staging rule type of type "profile-target-matching-staging".
 */
@Named(ProfileTargetMatchingStagingRuleType.TYPE_ID)
@Singleton
public class ProfileTargetMatchingStagingRuleType
    extends AbstractRuleType
{

  /**
   * Also used as the component name of both this type and its evaluator.
   */
  public static final String TYPE_ID = "profile-target-matching-staging";

  @Override
  public String getId() {
    return TYPE_ID;
  }

  @Override
  public String getName() {
    return "Profile target matcher";
  }

  @Override
  public String getDescription() {
    return "Rule that fails if staging repository contains any item that does not matches Profile's target";
  }

}
