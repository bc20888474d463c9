/*
 * Names the staging repository a workflow step acts on, together with a free-text description and
 * the id of a target repository. All three are plain strings with getters and setters. Any of them
 * stays null when it is absent from the body.
 */
package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A staging repository, with the description and target of a workflow step.
 */
@XStreamAlias("stagingPromote")
public class StagingPromoteDTO
{
  private String stagedRepositoryId;

  private String description;

  private String targetRepositoryId;

  public String getStagedRepositoryId() {
    return stagedRepositoryId;
  }

  public void setStagedRepositoryId(final String stagedRepositoryId) {
    this.stagedRepositoryId = stagedRepositoryId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public String getTargetRepositoryId() {
    return targetRepositoryId;
  }

  public void setTargetRepositoryId(final String targetRepositoryId) {
    this.targetRepositoryId = targetRepositoryId;
  }
}
