package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * Thrown when repository build lifecycle is not yet started by executing the StartBuild.
 *
 */
@Deprecated
public class StagingWorkflowNotStartedException
  extends StagingWorkflowException
{
  private static final long serialVersionUID = 1159556054908178125L;

  public StagingWorkflowNotStartedException(CProfile profile,
                                            String repositoryId)
  {
    // The profile must not be null. Its ID is read while building the message, so a null profile
    // throws NullPointerException before super runs.
    super("Staging of Repository within profile ID='" + profile.getId()
          + "' is not yet started!", profile, repositoryId);
  }
}
