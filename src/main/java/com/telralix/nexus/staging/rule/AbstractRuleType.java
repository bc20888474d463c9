package com.telralix.nexus.staging.rule;

/**
 * Base of the {@link RuleType} components.
 */
public abstract class AbstractRuleType
    implements RuleType
{
}
