package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractRuleType;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Rule that fails whenever a 'promote' staging action is attempted and this rule is evaluated.
 */
@Named(NoPromotionAllowedStagingRuleType.TYPE_ID)
@Singleton
public class NoPromotionAllowedStagingRuleType
    extends AbstractRuleType
{
  public static final String TYPE_ID = "no-promotion-allowed-staging";

  @Override
  public String getId() {
    return TYPE_ID;
  }

  @Override
  public String getName() {
    return "No promote action allowed";
  }

  @Override
  public String getDescription() {
    return "Rule that fails whenever a 'promote' staging action is attempted and this rule is evaluated";
  }
}
