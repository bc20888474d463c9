package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractRuleType;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Rule that fails whenever a 'release' staging action is attempted and this rule is evaluated.
 */
@Named(NoReleaseAllowedStagingRuleType.TYPE_ID)
@Singleton
public class NoReleaseAllowedStagingRuleType
    extends AbstractRuleType
{
  public static final String TYPE_ID = "no-release-allowed-staging";

  @Override
  public String getId() {
    return TYPE_ID;
  }

  @Override
  public String getName() {
    return "No release action allowed";
  }

  @Override
  public String getDescription() {
    return "Rule that fails whenever a 'release' staging action is attempted and this rule is evaluated";
  }
}
