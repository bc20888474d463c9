package com.telralix.nexus.staging.rest;

import com.telralix.nexus.staging.StagingRulesFailedException;

import org.slf4j.Logger;

/**
 * Error messages of the staging resources.
 */
public class ErrorUtils
{
  /**
   * The answer to a client whose staging rules failed: each failure, by rule set and rule.
   */
  public static String stagingRuleFailures(final StagingRulesFailedException e, final Logger logger) {
    logger.debug("Staging rules failed", e);
    return e.getMessage();
  }
}
