/*
 * Sends the mails for three staging outcomes. Finishing a staging repository and promoting one
 * each send the description and a list of artifact items. A drop lists no artifacts. Every call
 * takes the profile, the staging repository and a ClientInfo, and promotion also takes the target
 * repository.
 */
package com.telralix.nexus.staging.internal.email;

import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.List;

import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * E-mail notifications of staging repositories.
 */
public interface StagingEmailer
{
  void sendStagingComplete(CProfile profile, String description, List<StagingArtifactItem> artifactItems,
                           CStageRepository stagingRepository, ClientInfo clientInfo);

  void sendPromotionComplete(CProfile profile, String description, List<StagingArtifactItem> artifactItems,
                             CStageRepository stagingRepository, Repository target, ClientInfo clientInfo);

  void sendDropped(CProfile profile, String description, CStageRepository stagedRepository, ClientInfo clientInfo);
}
