/*
 * Contract for building a rule set for a profile and repository state, possibly with no target
 * repository; it may return null.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.persist.model.CProfile;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.repository.Repository;

public interface DynamicRuleSet
{
  @Nullable
  RuleSet getRuleSet(CProfile profileConfiguration, Repository repository, RepositoryState repositoryState, @Nullable Repository targetRepository);
}
