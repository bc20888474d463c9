/*
 * Marks a closed staging repository. It passes the sender, the repository's profile and the
 * repository id up to the shared repository event base.
 */
package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * A staging repository has been closed.
 */
public class StagingRepositoryClosedEvent
    extends AbstractStagingRepositoryEvent
{
  public StagingRepositoryClosedEvent(final Object sender, final CProfile profile, final String repositoryId) {
    super(sender, profile, repositoryId);
  }
}
