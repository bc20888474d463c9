/*
 * Provides a test rule type whose walk pauses on every file. The filter accepts every item and
 * descends into every collection, hidden ones included. The processor then sleeps 30 seconds for
 * each file item, so run time grows with the file count; e.g. four files take about two minutes.
 * Descriptor and Evaluator are registered under the same TYPE_ID name.
 */
package com.telralix.nexus.staging.internal.rules.testing;

import com.telralix.nexus.staging.rule.AbstractRuleType;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

public class SleepWalkerRule
{
  public static final String TYPE_ID = "testing.sleep-walker";

  @Singleton
  @Named(TYPE_ID)
  public static class Descriptor
      extends AbstractRuleType
  {

    @Override
    public String getId() {
      return TYPE_ID;
    }

    @Override
    public String getName() {
      return "Sleep Walker";
    }

    @Override
    public String getDescription() {
      return "Sleeps while walking for a while";
    }

  }

  @Singleton
  @Named(TYPE_ID)
  public static class Evaluator
      extends AbstractStagingRuleEvaluator
  {

    @Override
    protected WalkerFilter getWalkerFilter() {
      // A new stateless filter per call; it never excludes anything, unlike filters that skip
      // hidden trees.
      return new WalkerFilter()
      {
        @Override
        public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
          return true;
        }

        @Override
        public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem item) {
          return true;
        }
      };
    }

    @Override
    protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                    final RuleResult result)
    {
      // Each call wraps the result it is given, so failures recorded while sleeping land in that
      // evaluation's result.
      return new AbstractStagingRuleWalkerProcessor(repository, result)
      {
        @Override
        protected void processFileItem(final WalkerContext context, final StorageFileItem item)
            throws Exception
        {
          final int seconds = 30;
          log.debug("Processing item: {}; sleeping for {} seconds", item, seconds);
          // No cancellation check runs inside this loop, unlike in SleepRule's evaluator, so each
          // file always takes the full 30 steps.
          for (int i = 0; i < seconds; i++) {
            try {
              log.debug("Sleep 1 second");
              Thread.sleep(1000);
            }
            catch (InterruptedException e) {
              // An interrupt becomes a failure on the enclosing result, and the loop continues
              // with the next second.
              result.addFailure(e.toString());
            }
          }
          log.debug("Waking up");
        }
      };
    }
  }
}
