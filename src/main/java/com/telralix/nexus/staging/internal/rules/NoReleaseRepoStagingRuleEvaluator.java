/*
 * Rejects staged POMs that declare any repository or plugin repository whose releases policy is
 * not explicitly disabled. The evaluator gives the base class a POM-only walker filter and, for
 * each repository, a new processor. The processor parses each POM and checks the two repository
 * lists separately. It records at most one failure per POM, which joins the messages from both
 * lists.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.model.Model;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Rule evaluator which checks to be sure no repositories or plugin repositories contain a release repository.
 * A release repository is one that does not have the releases content explicitly disabled.
 */
@Named("no-release-repo-staging")
@Singleton
public class NoReleaseRepoStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
  /**
   * Holds no state, so one instance can serve every walk of this singleton.
   */
  private final POMWalkerFilter pomWalkerFilter = new POMWalkerFilter();

  @Override
  protected WalkerFilter getWalkerFilter() {
    return pomWalkerFilter;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleEvaluationResult)
  {
    // Each call creates a processor bound to the repository and to the result that collects its
    // failures.
    return new NoReleaseRepoStagingRuleWalkerProcessor(repository, ruleEvaluationResult);
  }

  private class NoReleaseRepoStagingRuleWalkerProcessor
      extends AbstractPOMStagingRuleWalkerProcessor
  {
    public NoReleaseRepoStagingRuleWalkerProcessor(final Repository repository,
                                                   final RuleResult ruleEvaluationResult)
    {
      super(repository, ruleEvaluationResult);
    }

    @Override
    protected void processFileItem(final WalkerContext context, final StorageFileItem item) throws Exception {
      Model model = readPOMModel(item);

      StringBuffer errorMsg = new StringBuffer();

      // validate repositories
      if (model.getRepositories() != null) {
        boolean valid = true;

        // Stops at the first offending entry, so this section adds one message however many
        // release repositories are listed.
        for (org.apache.maven.model.Repository repo : model.getRepositories()) {
          if (!isSnapshotRepository(repo)) {
            valid = false;
            break;
          }
        }

        if (!valid) {
          errorMsg.append("Release repository is not allowed, ");
        }
      }

      // validate plugin repositories
      if (model.getPluginRepositories() != null) {
        boolean valid = true;

        for (org.apache.maven.model.Repository repo : model.getPluginRepositories()) {
          if (!isSnapshotRepository(repo)) {
            valid = false;
            break;
          }
        }

        if (!valid) {
          errorMsg.append("Release plugin repository is not allowed, ");
        }
      }

      if (errorMsg.length() > 0) {
        // Drops the trailing ", " of the last message. When both sections fail, the text reads
        // "Release repository is not allowed, Release plugin repository is not allowed".
        errorMsg.setLength(errorMsg.length() - 2);
        getRuleResult().addFailure("Illegal POM: " + item.getPath() + ": " + errorMsg.toString());
      }
    }
  }

  /**
   * Counts as snapshot-only only when a releases element exists and is disabled. A repository with
   * no releases element is treated as a release repository.
   */
  private boolean isSnapshotRepository(org.apache.maven.model.Repository repo) {
    return ((repo.getReleases() != null) && !repo.getReleases().isEnabled());
  }
}
