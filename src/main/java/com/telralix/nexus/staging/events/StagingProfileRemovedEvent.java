/*
 * Posted when a staging profile is removed. It passes the sender and profile unchanged to the
 * shared profile event base.
 */
package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * A staging profile has been removed.
 */
public class StagingProfileRemovedEvent
    extends AbstractStagingProfileEvent
{
  public StagingProfileRemovedEvent(final Object sender, final CProfile profile) {
    super(sender, profile);
  }
}
