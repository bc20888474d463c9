package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;

/**
 * A staging operation that the workflow does not allow at this point.
 */
public class StagingWorkflowException
    extends Exception
{
  private static final long serialVersionUID = 1L;

  public StagingWorkflowException(final String message, final CProfile profile, final String repositoryId) {
    super(message);
  }
}
