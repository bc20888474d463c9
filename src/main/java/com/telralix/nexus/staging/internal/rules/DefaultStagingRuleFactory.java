/*
 * Builds StagingRule instances by looking up a rule type and an evaluator under the same type id
 * in two injected maps, which are keyed by component name. The rule-type map also supplies the
 * list of supported types. A type with an evaluator but no registered RuleType still works; a type
 * with no evaluator is rejected.
 */
package com.telralix.nexus.staging.internal.rules;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.rule.AbstractRuleType;
import com.telralix.nexus.staging.rule.RuleType;
import com.telralix.nexus.staging.rule.StagingRule;
import com.telralix.nexus.staging.rule.StagingRuleEvaluator;
import com.telralix.nexus.staging.rule.StagingRuleFactory;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Default {@link StagingRuleFactory}.
 */
@Named
@Singleton
public class DefaultStagingRuleFactory
      implements StagingRuleFactory
{

  private final Map<String, RuleType> ruleTypes;

  private final Map<String, StagingRuleEvaluator> evaluators;

  @Inject
  public DefaultStagingRuleFactory(final Map<String, RuleType> ruleTypes,
                                   final Map<String, StagingRuleEvaluator> evaluators)
  {

    this.ruleTypes = Preconditions.checkNotNull(ruleTypes);
    this.evaluators = Preconditions.checkNotNull(evaluators);
  }

  @Override
  public Collection<RuleType> getSupportedRuleTypes() {
    return ruleTypes.values();
  }

  @Override
  public StagingRule createStagingRule(final String name,
                                       final String type,
                                       final Repository repository,
                                       final RepositoryState repositoryState,
                                       @Nullable final Repository targetRepository)
  {
    // Name, type and repository fail fast with NullPointerException. repositoryState and
    // targetRepository are passed on unchecked.
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(repository);

    // An unregistered type falls back to an ad-hoc rule type with no description, whose id is the
    // requested type and whose name is the rule name, e.g. type "custom" for rule "r1" gives id
    // "custom" and name "r1".
    RuleType ruleType = ruleTypes.get(type);
    if (ruleType == null) {
      ruleType = new AbstractRuleType()
      {

        @Override
        public String getId() {
          return type;
        }

        @Override
        public String getName() {
          return name;
        }

        @Override
        public String getDescription() {
          return null;
        }
      };
    }

    final StagingRuleEvaluator ruleEvaluator = evaluators.get(type);
    // This check runs after the fallback, so a missing evaluator throws IllegalStateException even
    // though a rule type was made up for it.
    Preconditions.checkState(ruleEvaluator != null, "No rule evaluator configured for type: %s", type);

    return new StagingRule(name, ruleType, repository, repositoryState, targetRepository,  ruleEvaluator);
  }
}
