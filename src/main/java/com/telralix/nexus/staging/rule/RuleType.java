package com.telralix.nexus.staging.rule;

/**
 * A kind of rule the plug-in offers; registered as a component named by its id.
 */
public interface RuleType
{
  String getId();

  String getName();

  String getDescription();
}
