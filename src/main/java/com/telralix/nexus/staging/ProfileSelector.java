package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;

/**
 * Chooses the staging profile of a deploy request, and the open staging repository the request goes to.
 */
public interface ProfileSelector
{
  CProfile getProfile(DeployRequest deployRequest)
      throws ProfileSelectionException, StagingConfigurationException, IOException;

  /**
   * The open staging repository of the profile that the request's client created, or null when there is none.
   */
  CStageRepository getStagingRepository(DeployRequest deployRequest, CProfile profile);
}
