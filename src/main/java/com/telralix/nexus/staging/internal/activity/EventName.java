package com.telralix.nexus.staging.internal.activity;

/**
 * Staging event names.
 */
public enum EventName
{
  /**
   * Hosted repository used for staging activity is created.
   */
  repositoryCreated,

  /**
   * Group repository used for staging activity is created.
   */
  repositoryGroupCreated,

  /**
   * Repository is closed.
   */
  repositoryClosed,

  /**
   * Repository staging close failed.
   */
  repositoryCloseFailed,

  /**
   * Repository is promoted.
   */
  repositoryPromoted,

  /**
   * Repository staging promotion failed.
   */
  repositoryPromoteFailed,

  /**
   * Repository is released.
   */
  repositoryReleased,

  /**
   * Repository staging release failed.
   */
  repositoryReleaseFailed,

  /**
   * Repository is dropped.
   */
  repositoryDropped,

  /**
   * Repository staging drop failed.
   */
  repositoryDropFailed,

  /**
   * Repository is demoted.
   */
  repositoryDemoted,

  /**
   * Repository staging demote failed.
   */
  repositoryDemoteFailed,

  /**
   * A set of rules are beginning evaluation.
   */
  rulesEvaluate,

  /**
   * A set of rules have passed.
   */
  rulesPassed,

  /**
   * A set of rules have failed.
   */
  rulesFailed,

  /**
   * An individual rule is being evaluated.
   */
  ruleEvaluate,

  /**
   * An individual rule has passed.
   */
  rulePassed,

  /**
   * An individual rule has failed.
   */
  ruleFailed,

  /**
   * An error has occurred.
   */
  error,

  /**
   * An email was sent.
   */
  email,

  /**
   * A set of items were copied.
   */
  copyItems
}
