/*
 * Provides a test rule type that does no checking: it blocks for about a minute in one-second
 * steps and looks for cancellation before each step. The result it returns carries failures only
 * if a sleep was interrupted.
 */
package com.telralix.nexus.staging.internal.rules.testing;

import com.telralix.nexus.staging.rule.AbstractRule;
import com.telralix.nexus.staging.rule.AbstractRuleType;
import com.telralix.nexus.staging.rule.RuleResult;
import com.telralix.nexus.staging.rule.StagingRule;
import com.telralix.nexus.staging.rule.StagingRuleEvaluator;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.common.ComponentSupport;

public class SleepRule
{
  public static final String TYPE_ID = "testing.sleep";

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
      return "Sleep";
    }

    @Override
    public String getDescription() {
      return "Sleeps for a while";
    }

  }

  @Singleton
  @Named(TYPE_ID)
  public static class Evaluator
      extends ComponentSupport
      implements StagingRuleEvaluator
  {

    @Override
    public RuleResult evaluate(final StagingRule rule) {
      final RuleResult result = new RuleResult(rule);
      final int seconds = 60;
      log.debug("Sleeping for {} seconds", seconds);
      for (int i = 0; i < seconds; i++) {
        // Polled before each one-second step, so cancellation is looked at roughly once a second.
        AbstractRule.ensureNotCanceled();
        try {
          log.debug("Sleep 1 second");
          Thread.sleep(1000);
        }
        catch (InterruptedException e) {
          // An interrupt is recorded as a failure but the loop goes on, so the remaining seconds
          // still pass.
          result.addFailure(e.toString());
        }
      }
      log.debug("Waking up");
      return result;
    }
  }
}
