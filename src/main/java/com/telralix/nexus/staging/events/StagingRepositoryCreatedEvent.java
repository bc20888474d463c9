package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * A staging repository (or a staging group) has been created.
 */
public class StagingRepositoryCreatedEvent
    extends AbstractStagingRepositoryEvent
{
  public StagingRepositoryCreatedEvent(final Object sender, final CProfile profile, final String repositoryId,
                                       final boolean group)
  {
    super(sender, profile, repositoryId);
  }
}
