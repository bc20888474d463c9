/*
 * A rule bound to one repository and to the state its target should reach. It delegates evaluation
 * to its injected evaluator and passes itself, so the evaluator reads the repository and target
 * from it.
 */
package com.telralix.nexus.staging.rule;

import com.telralix.nexus.staging.internal.RepositoryState;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A live instance of a rule 
 * 
 */
public class StagingRule
extends AbstractRule
{
  private final Repository repository;

  private final StagingRuleEvaluator evaluator;

  private final RepositoryState targetRepositoryState;

  private final Repository targetRepository;

  public StagingRule(final String id, final RuleType ruleType, final Repository repository,
      final RepositoryState targetRepositoryState, @Nullable
      final Repository targetRepository, final StagingRuleEvaluator evaluator)
  {
    super(id, ruleType);
    this.repository = checkNotNull(repository);
    this.targetRepositoryState = checkNotNull(targetRepositoryState);
    // Left unchecked because the target may be absent; evaluators then receive it as null.
    this.targetRepository = targetRepository;
    this.evaluator = checkNotNull(evaluator);
  }

  public Repository getRepository() {
    return repository;
  }

  public RepositoryState getTargetRepositoryState() {
    return targetRepositoryState;
  }

  @Nullable
  public Repository getTargetRepository() {
    return targetRepository;
  }

  public RuleResult evaluate() {
    // Each call runs a new evaluation; no result is cached here.
    return evaluator.evaluate(this);
  }
}
