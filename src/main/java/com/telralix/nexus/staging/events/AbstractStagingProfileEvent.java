/*
 * Adds a required staging profile to the base staging event, so subclasses carry both a sender and
 * a profile, and toString reports only the class name and profile ID.
 */
package com.telralix.nexus.staging.events;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Abstract base staging event that pertains to a staging profile.
 *
 */
public abstract class AbstractStagingProfileEvent
    extends AbstractStagingEvent
{
  private final CProfile profile;

  protected AbstractStagingProfileEvent(final Object sender, final CProfile profile) {
    super(sender);
    // A null profile throws NullPointerException, after the superclass has already checked the
    // sender.
    this.profile = Preconditions.checkNotNull(profile);
  }

  public CProfile getProfile() {
    return profile;
  }

  @Override
  public String toString() {
    final StringBuilder buff = new StringBuilder(getClass().getSimpleName())
        .append("{")
        .append("profileId=").append(profile.getId())
        .append('}');

    return buff.toString();
  }
}
