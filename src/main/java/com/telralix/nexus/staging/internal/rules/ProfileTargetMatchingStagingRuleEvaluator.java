/*
 * Fails a staging rule when a staging repository holds a file whose path lies outside the
 * repository target of the profile that owns that repository. For each evaluation,
 * getWalkerProcessor looks up the profile through the staging manager and resolves its target ID
 * in the target registry. It then builds a processor bound to that target, while one default store
 * filter is shared by every evaluation. Each file the processor receives is either skipped as an
 * ignorable path or tested against the target using the repository's content class, and each
 * mismatch adds one failure naming the path.
 */
package com.telralix.nexus.staging.internal.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.telralix.nexus.staging.ProfileMatchNotFoundException;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.internal.StagingUtils;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.targets.Target;
import org.sonatype.nexus.proxy.targets.TargetRegistry;
import org.sonatype.nexus.proxy.walker.DefaultStoreWalkerFilter;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Ensures that staging repository only has items allowed by selected profile's target.
 */
@Named(ProfileTargetMatchingStagingRuleType.TYPE_ID)
@Singleton
public class ProfileTargetMatchingStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{

  /**
   * Resolved by calling get() on every processor request, not once at construction.
   */
  private final Provider<StagingManager> stagingManagerProvider;

  private final TargetRegistry targetRegistry;

  /**
   * Created once and returned for every repository; it carries no per-repository state.
   */
  private final ProfileMatchingWalkerFilter filter;

  @Inject
  public ProfileTargetMatchingStagingRuleEvaluator(final Provider<StagingManager> stagingManagerProvider,
                                                   final TargetRegistry targetRegistry)
  {
    this.filter = new ProfileMatchingWalkerFilter();
    // Null dependencies fail here with NullPointerException, before any evaluation runs.
    this.stagingManagerProvider = Preconditions.checkNotNull(stagingManagerProvider);
    this.targetRegistry = Preconditions.checkNotNull(targetRegistry);
  }

  @Override
  protected WalkerFilter getWalkerFilter() {
    return filter;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(Repository repository,
                                                                  RuleResult ruleEvaluationResult)
  {
    try {
      // A ProfileMatchNotFoundException from this lookup is caught below, while a null return is
      // handled by the check on the next line.
      final CProfile profile = stagingManagerProvider.get().getProfileForStagingRepository(repository.getId());
      // On null this throws NullPointerException with the formatted message, e.g. "Profile for
      // staging repository X not found".
      Preconditions.checkNotNull(profile, "Profile for staging repository %s not found", repository.getId());

      // A null target becomes a NullPointerException naming the target ID, the profile ID and the
      // profile name.
      final Target target = targetRegistry.getRepositoryTarget(profile.getRepositoryTargetId());
      Preconditions.checkNotNull(target, "Target %s referenced by Profile %s (%s) not found",
          profile.getRepositoryTargetId(), profile.getId(), profile.getName());

      // A fresh processor per call, so each evaluation is bound to its own repository's target.
      return new ProfileMatchingWalkerProcessor(repository, ruleEvaluationResult, target);
    }
    catch (ProfileMatchNotFoundException e) {
      // Rethrown as a RuntimeException, wrapped if checked, because this override declares no
      // checked exceptions.
      throw Throwables.propagate(e);
    }
  }

  private class ProfileMatchingWalkerProcessor
      extends AbstractStagingRuleWalkerProcessor
  {
    /**
     * Fixed for the lifetime of this processor, that is, for one repository evaluation.
     */
    private final Target profileTarget;

    public ProfileMatchingWalkerProcessor(final Repository repository,
                                          final RuleResult ruleResult,
                                          final Target profileTarget)
    {
      super(repository, ruleResult);
      this.profileTarget = profileTarget;
    }

    @Override
    protected void processFileItem(final WalkerContext ctx, final StorageFileItem item) throws Exception {
      final String path = item.getPath();
      if (StagingUtils.shouldIgnoreFile(path)) {
        // Ignored paths are only logged through the outer evaluator's logger and never add a
        // failure, even when they lie outside the target.
        ProfileTargetMatchingStagingRuleEvaluator.this.log.debug("Ignoring path: {}", path);
      }
      else if (!profileTarget.isPathContained(getRepository().getRepositoryContentClass(), path)) {
        // Each file outside the target adds its own failure, so the walk goes on and reports every
        // mismatch, not only the first.
        getRuleResult().addFailure("Profile target mismatch: " + path);
      }
    }
  }

  /**
   * Plain default store filter; the target matching itself happens in the processor.
   */
  private class ProfileMatchingWalkerFilter
      extends DefaultStoreWalkerFilter
  {
    // default filter
  }

}
