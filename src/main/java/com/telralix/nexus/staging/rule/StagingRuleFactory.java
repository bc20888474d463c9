package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.internal.RepositoryState;

import java.util.Collection;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Simple factory for {@link StagingRule} instances.
 * 
 */
public interface StagingRuleFactory
{
  Collection<RuleType> getSupportedRuleTypes();

  /**
   * ruleTypeId is expected to name one of getSupportedRuleTypes. targetRepository may be null, as
   * in StagingRule.
   */
  StagingRule createStagingRule(String ruleName, String ruleTypeId, Repository repository,
      RepositoryState targetRepositoryState, @Nullable
      Repository targetRepository);
}
