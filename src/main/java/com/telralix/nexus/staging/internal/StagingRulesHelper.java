/*
 * Evaluates staging rules for a staging repository and throws StagingRulesFailedException when any
 * rule set fails. evaluate looks up the staging repository and the profile's promote target. It
 * then collects results from three sources in order: configured rule sets looked up by id, rule
 * sets produced by each injected DynamicRuleSet, and an internal rule set that has a rule only for
 * the released state. Each rule runs one at a time, and every step is written as an event through
 * activityManager.current. In the shown ActivityManagerImpl, that call fails unless an activity
 * was started for the repository beforehand.
 */
package com.telralix.nexus.staging.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.StagingRulesFailedException;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityManager.EventBuilder;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.activity.EventSeverity;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.CStagingRule;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.AbstractRule;
import com.telralix.nexus.staging.rule.DynamicRuleSet;
import com.telralix.nexus.staging.rule.Rule;
import com.telralix.nexus.staging.rule.RuleResult;
import com.telralix.nexus.staging.rule.RuleSet;
import com.telralix.nexus.staging.rule.RuleSetResult;
import com.telralix.nexus.staging.rule.RuleType;
import com.telralix.nexus.staging.rule.StagingRule;
import com.telralix.nexus.staging.rule.StagingRuleFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Staging rules helper.
 */
@Named
@Singleton
public class StagingRulesHelper
    extends ComponentSupport
{
  /**
   * Prefix added to each rule result property key when it is copied onto a rulePassed or
   * ruleFailed event, so a key "causedBy.0" is recorded as "x.causedBy.0".
   */
  public static final String CUSTOM_EVENT_PROPERTY_PREFIX = "x.";

  private final StagingConfiguration stagingConfiguration;

  private final StagingRuleFactory stagingRuleFactory;

  private final ActivityManager activityManager;

  private final RepositoryRegistry repositoryRegistry;

  /**
   * Injected generators; each may return one rule set per evaluation, or null to add nothing.
   */
  private final Collection<DynamicRuleSet> dynamicRuleSets;

  @Inject
  public StagingRulesHelper(final StagingConfiguration stagingConfiguration,
                            final StagingRuleFactory stagingRuleFactory,
                            final ActivityManager activityManager,
                            final RepositoryRegistry repositoryRegistry,
                            final Collection<DynamicRuleSet> dynamicRuleSets)
  {
    this.stagingConfiguration = checkNotNull(stagingConfiguration);
    this.stagingRuleFactory = checkNotNull(stagingRuleFactory);
    this.activityManager = checkNotNull(activityManager);
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
    this.dynamicRuleSets = checkNotNull(dynamicRuleSets);
  }

  /**
   * Evaluates given profile with given staging identity and given staging ruleset IDs, and if evaluation fails, throws
   * exception.
   */
  public void evaluate(final CProfile profileModel, final CStageRepository stagingRepositoryModel,
                       final RepositoryState repositoryState, final List<String> ruleSetIds)
      throws StagingRulesFailedException
  {
    // The results list holds passing and failing rule sets alike, and the exception below carries
    // all of them.
    final List<RuleSetResult> results =
        evaluateProfileRuleSets(profileModel, stagingRepositoryModel, repositoryState, ruleSetIds);

    // One unsuccessful rule set is enough to fail the whole evaluation.
    if (hasFailures(results)) {
      throw new StagingRulesFailedException(results, stagingRepositoryModel);
    }
  }

  /**
   * Evaluates given profile with given staging (source) and target repositories. If any of the rules are applicable to this
   * transition, they are evaluated and {@link RuleSetResult} returned.
   */
  private List<RuleSetResult> evaluateProfileRuleSets(final CProfile profileModel,
                                                      final CStageRepository stagingRepositoryModel,
                                                      final RepositoryState repositoryState,
                                                      final List<String> ruleSetIds)
  {
    Repository stagingRepository;
    Repository targetRepository;
    try {
      stagingRepository = repositoryRegistry.getRepository(stagingRepositoryModel.getId());
      // The target may be null (no target, "_NONE_", or group mode), and that null is passed on to
      // dynamic rule sets and to the rule factory.
      targetRepository = findPromoteTarget(profileModel);
    }
    catch (NoSuchRepositoryException e) {
      // The checked NoSuchRepositoryException for a missing staging or target repository is
      // rethrown unchecked, so evaluate does not declare it.
      throw Throwables.propagate(e);
    }

    List<RuleSetResult> results = Lists.newArrayList();
    for (String ruleSetId : ruleSetIds) {
      CStagingRuleSet ruleSetModel = stagingConfiguration.readRuleSet(ruleSetId);
      // Ids for which readRuleSet returns null are skipped without a result; an id listed twice is
      // evaluated twice, since nothing removes duplicates.
      if (ruleSetModel != null) {
        RuleSetResult result = evaluateRuleSet(stagingRepository, repositoryState, targetRepository, ruleSetModel);
        results.add(result);
      }
    }

    for (DynamicRuleSet ruleSetGenerator : dynamicRuleSets) {
      RuleSet ruleSet =
          ruleSetGenerator
              .getRuleSet(profileModel, stagingRepository, repositoryState, targetRepository);
      // Dynamic sets bypass evaluateRuleSet, so their rulesEvaluate event is built here, listing
      // each rule's type id. An empty dynamic set still goes to evaluateRules instead of the
      // empty-set shortcut.
      if (ruleSet != null) {
        // add event to activity log
        EventBuilder event =
            activityManager.current(stagingRepository.getId()).event(EventName.rulesEvaluate)
                .property("id", ruleSet.getId());
        for (Rule rule : ruleSet) {
          event.property("rule", rule.getRuleType().getId());
        }
        event.build();
        RuleSetResult result = evaluateRules(stagingRepository, ruleSet);
        results.add(result);
      }
    }

    CStagingRuleSet defaultRuleset = createDefaultRuleset(repositoryState);
    // The internal set has rules only for RepositoryState.released; in any other state it is
    // skipped and adds no result.
    if (!defaultRuleset.getRules().isEmpty()) {
      RuleSetResult result = evaluateRuleSet(stagingRepository, repositoryState, targetRepository, defaultRuleset);
      results.add(result);
    }

    return results;
  }

  /**
   * Builds a fresh in-memory rule set on every call, with one enabled RepositoryWritePolicy rule
   * for released and none otherwise.
   */
  private CStagingRuleSet createDefaultRuleset(RepositoryState repositoryState) {
    CStagingRuleSet ruleSet = new CStagingRuleSet();
    ruleSet.setId("nx-internal-ruleset");
    ruleSet.setName("Nexus internal ruleset");
    ruleSet.setDescription("Nexus internal ruleset");

    if (RepositoryState.released == repositoryState) {
      final CStagingRule rule = new CStagingRule();
      rule.setEnabled(true);
      rule.setName("RepositoryWritePolicy");
      rule.setType("RepositoryWritePolicy");
      ruleSet.addRule(rule);
    }

    return ruleSet;
  }

  /**
   * Returns true at the first unsuccessful result; an empty list gives false, so evaluate does not
   * throw when no rule set applied.
   */
  private boolean hasFailures(final List<RuleSetResult> results) {
    checkNotNull(results);
    for (RuleSetResult result : results) {
      if (!result.isSuccessful()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Evaluates rules from ruleset config against given staging (source) and target (promote target) repositories.
   * Returns {@link RuleSetResult}.
   */
  private RuleSetResult evaluateRuleSet(final Repository stagingRepository, final RepositoryState repositoryState,
                                        final Repository targetRepository, final CStagingRuleSet ruleSetConfig)
  {
    // create rule set
    final RuleSet ruleSet =
        new RuleSet(ruleSetConfig.getId(), ruleSetConfig.getName(), ruleSetConfig.getDescription());
    log.debug("About to run rule-set: {} ({})", ruleSet.getName(), ruleSet.getId());

    // add event to activity log
    EventBuilder event =
        activityManager.current(stagingRepository.getId()).event(EventName.rulesEvaluate)
            .property("id", ruleSet.getId());

    // add all the rules in ruleset to ruleSet
    for (final CStagingRule ruleConfig : ruleSetConfig.getRules()) {
      // Disabled rules are recorded as "rule.disabled" and never created. A set whose rules are
      // all disabled ends up empty and returns a successful result without running anything.
      if (!ruleConfig.isEnabled()) {
        event.property("rule.disabled", ruleConfig.getType());
        log.debug("Skipping rule: {} it is disabled", ruleConfig.getType());
        continue;
      }

      event.property("rule", ruleConfig.getType());
      // The factory binds each rule to the staging repository, the state and the possibly null
      // target at creation, which is why Rule.evaluate later takes no arguments.
      StagingRule rule =
          stagingRuleFactory.createStagingRule(ruleConfig.getName(), ruleConfig.getType(), stagingRepository,
              repositoryState, targetRepository);
      ruleSet.add(rule);
    }

    // log to activity log
    event.build();

    // evaluate rules from ruleSet on given staging and target repositories
    if (ruleSet.isEmpty()) {
      // result is successful for transition if ruleset has no rules
      return new RuleSetResult(ruleSet);
    }
    else {
      // evaluate rules
      return evaluateRules(stagingRepository, ruleSet);
    }
  }

  /**
   * Returns null when the profile has no target id, the id is "_NONE_", or the mode matches
   * AcceptMode.GROUP. A named but unregistered target throws NoSuchRepositoryException.
   */
  private Repository findPromoteTarget(final CProfile profileModel)
      throws NoSuchRepositoryException
  {
    Repository targetRepository = null;

    // disregard invalid profiles
    final String targetRepositoryId = profileModel.getPromoteTargetRepository();
    if (targetRepositoryId != null && !"_NONE_".equals(targetRepositoryId)
        && !AcceptMode.GROUP.matches(profileModel.getMode()))
    {
      targetRepository = repositoryRegistry.getRepository(profileModel.getPromoteTargetRepository());
    }

    return targetRepository;
  }

  /**
   * Evaluates a set of rules.
   */
  private RuleSetResult evaluateRules(Repository repository, RuleSet rules) {
    String repositoryId = repository.getId();
    final RuleSetResult results = new RuleSetResult(rules);
    for (Rule rule : rules) {
      final RuleType type = rule.getRuleType();
      // Each rule gets this ruleEvaluate event before it runs and a rulePassed or ruleFailed event
      // afterwards.
      activityManager.current(repositoryId).event(EventName.ruleEvaluate)
          .property("typeId", type.getId())
          .build();

      RuleResult result;
      try {
        // An exception from a rule is turned into a failed RuleResult instead of escaping, so the
        // remaining rules still run.
        result = rule.evaluate();
      }
      catch (final Exception e) {
        // if a rule evaluation fails, report as a result failure (not an event error)
        log.warn("Rule '{}' evaluation unexpectedly failed", type.getId(), e);

        result = new RuleResult(rule);
        result.addFailure("Rule evaluation unexpectedly failed: " + e);
        int counter = 0;
        for (Throwable cause : Throwables.getCausalChain(e)) {
          // Each throwable in the causal chain is stored under a numbered key: a wrapper exception
          // and its cause become causedBy.0 and causedBy.1.
          result.addProperty("causedBy." + counter++, cause);
        }
      }

      /* we do not want to perform any action - just fail when the background task is cancelled */
      if (AbstractRule.isCanceled()) {
        // Cancellation is checked after each rule and marks even a passing result as failed. The
        // loop does not stop, so the remaining rules still run and are reported failed while the
        // flag stays set.
        result.addFailure("Staging background task canceled");
      }

      EventBuilder event;
      // Failed rules get NOTIFY severity, which ActivityManagerImpl.notificationCount counts for
      // the latest activity.
      if (result.isSuccessful()) {
        event = activityManager.current(repositoryId).event(EventName.rulePassed);
        results.addSuccess(result);
      }
      else {
        event = activityManager.current(repositoryId).event(EventName.ruleFailed).severity(EventSeverity.NOTIFY);
        results.addFailure(result);
      }

      event.property("typeId", type.getId());
      for (String prop : result.getSuccesses()) {
        event.property("successMessage", prop);
      }
      for (String prop : result.getFailures()) {
        event.property("failureMessage", prop);
      }
      // Each property entry becomes its own event property, so a key with several values appears
      // several times.
      for (Map.Entry<String, String> entry : result.getProperties().entries()) {
        event.property(CUSTOM_EVENT_PROPERTY_PREFIX + entry.getKey(), entry.getValue());
      }

      event.build();
    }

    // A summary event closes the set: rulesFailed with NOTIFY severity and the failure count (2 of
    // 5 rules failing gives failureCount 2), or otherwise rulesPassed.
    if (!results.isSuccessful()) {
      activityManager.current(repositoryId).event(EventName.rulesFailed).severity(EventSeverity.NOTIFY)
          .property("id", rules.getId())
          .property("failureCount", results.getFailures().size())
          .build();
    }
    else {
      activityManager.current(repositoryId).event(EventName.rulesPassed).property("id", rules.getId()).build();
    }

    return results;
  }

}
