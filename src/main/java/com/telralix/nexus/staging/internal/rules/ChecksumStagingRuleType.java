/*
 * Registers the checksum rule type under the same id that the checksum evaluator is named with, so
 * DefaultStagingRuleFactory can pair the two by that string.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractRuleType;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Checksum {@link RuleType}.
 */
@Named(ChecksumStagingRuleType.TYPE_ID)
@Singleton
public class ChecksumStagingRuleType
    extends AbstractRuleType
{
  public static final String TYPE_ID = "checksum-staging";

  @Override
  public String getDescription() {
    return "Validate checksums for stage repositories.";
  }

  @Override
  public String getId() {
    return TYPE_ID;
  }

  @Override
  public String getName() {
    return "Checksum Validation";
  }
}
