package com.telralix.nexus.staging.internal.rules;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Contributed to {@link RepositoryWritePolicyRuleEvaluator} by other components that want to further
 * run on top of {@link RepositoryWritePolicyRuleEvaluator}.
 * 
 */
public interface RepositoryWritePolicyRuleContributor
{

  /**
   * Provide additional filter to the given a repository. The filter is dynamic and depend on the state of the
   * repository to return the filter.
   * 
   * @param repository the repository
   * @return a filter if required, null otherwise.
   */
  @Nullable
  WalkerFilter filter(Repository repository);

}
