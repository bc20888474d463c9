package com.telralix.nexus.staging.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

/**
 * The outcome of one rule: its failure messages (none means it passed) and further properties.
 */
public class RuleResult
{
  private final Rule rule;

  private final List<String> failures = new ArrayList<>();

  private final Multimap<String, String> properties = LinkedListMultimap.create();

  public RuleResult(final Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public void addFailure(final String message) {
    failures.add(message);
  }

  /**
   * Records the throwable as its class name and message.
   */
  public void addProperty(final String key, final Throwable value) {
    properties.put(key, String.valueOf(value));
  }

  public boolean isSuccessful() {
    return failures.isEmpty();
  }

  /**
   * Rules report no success messages.
   */
  public List<String> getSuccesses() {
    return Collections.emptyList();
  }

  public List<String> getFailures() {
    return failures;
  }

  public Multimap<String, String> getProperties() {
    return properties;
  }
}
