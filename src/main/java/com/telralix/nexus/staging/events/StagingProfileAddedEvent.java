/*
 * Posted when a staging profile is added. It passes the sender and profile unchanged to the shared
 * profile event base.
 */
package com.telralix.nexus.staging.events;

import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * A staging profile has been added.
 */
public class StagingProfileAddedEvent
    extends AbstractStagingProfileEvent
{
  public StagingProfileAddedEvent(final Object sender, final CProfile profile) {
    super(sender, profile);
  }
}
