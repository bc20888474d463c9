/*
 * Holds a rule set's id and name with its rules in the order they were added. Iteration walks that
 * list directly, so adding a rule while iterating throws ConcurrentModificationException.
 */
package com.telralix.nexus.staging.rule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named set of rules, evaluated together.
 */
public class RuleSet
    implements Iterable<Rule>
{
  private final String id;

  private final String name;

  private final List<Rule> rules = new ArrayList<>();

  public RuleSet(final String id, final String name, final String description) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void add(final Rule rule) {
    rules.add(rule);
  }

  public boolean isEmpty() {
    return rules.isEmpty();
  }

  @Override
  public Iterator<Rule> iterator() {
    return rules.iterator();
  }
}
