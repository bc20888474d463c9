/*
 * Marks a dropped staging repository. It passes the sender, the repository's profile and the
 * repository id up to the shared repository event base.
 */
package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * A staging repository has been dropped.
 */
public class StagingRepositoryDroppedEvent
    extends AbstractStagingRepositoryEvent
{
  public StagingRepositoryDroppedEvent(final Object sender, final CProfile profile, final String repositoryId) {
    super(sender, profile, repositoryId);
  }
}
