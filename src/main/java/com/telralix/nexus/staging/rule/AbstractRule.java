/*
 * Base for rules that holds a required name and rule type plus a mutable string property map, and
 * offers static helpers that let long-running rule code poll or enforce task cancellation through
 * the current scheduler task context.
 */
package com.telralix.nexus.staging.rule;

import com.google.common.collect.Maps;

import java.util.Map;

import org.sonatype.scheduling.TaskInterruptedException;
import org.sonatype.scheduling.TaskUtil;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Common foundational class for Rule instances: provides identity and a params (properties).
 *
 */
public abstract class AbstractRule
    implements Rule
{

  private final String name;

  private final RuleType type;

  private final Map<String, String> properties;

  public AbstractRule(final String name, final RuleType type) {
    this.name = checkNotNull(name);
    this.type = checkNotNull(type);
    // Starts empty; getProperties hands out this same map rather than a copy, so callers fill or
    // change it in place.
    this.properties = Maps.newHashMap();
  }

  public String getName() {
    return name;
  }

  public RuleType getRuleType() {
    return type;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * Tells is cancellation requested.
   */
  public static boolean isCanceled() {
    return TaskUtil.getCurrentProgressListener().isCanceled();
  }

  /**
   * Throws {@link TaskInterruptedException} if cancellation requested.
   */
  public static void ensureNotCanceled() throws TaskInterruptedException {
    TaskUtil.checkInterruption();
  }
}
