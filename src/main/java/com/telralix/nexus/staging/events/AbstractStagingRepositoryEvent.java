/*
 * Extends the profile event with a required staging repository ID, so repository-level events
 * carry a sender, a profile and a repository ID, each checked non-null when the event is built.
 */
package com.telralix.nexus.staging.events;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Abstract base staging event that pertains to a staging repository.
 *
 */
public abstract class AbstractStagingRepositoryEvent
    extends AbstractStagingProfileEvent
{
  private final String repositoryId;

  protected AbstractStagingRepositoryEvent(final Object sender,
                                           final CProfile profile,
                                           final String repositoryId)
  {
    super(sender, profile);
    // A null ID throws NullPointerException; the sender and the profile are checked first by the
    // superclass chain.
    this.repositoryId = Preconditions.checkNotNull(repositoryId);
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  @Override
  public String toString() {
    // Example: a subclass X for repository r1 in profile p1 prints X{repositoryId='r1',
    // profileId='p1'}.
    final StringBuilder buff = new StringBuilder(getClass().getSimpleName())
        .append("{")
        .append("repositoryId='").append(repositoryId).append('\'')
        .append(", profileId='").append(getProfile().getId()).append('\'')
        .append('}');

    return buff.toString();
  }
}
