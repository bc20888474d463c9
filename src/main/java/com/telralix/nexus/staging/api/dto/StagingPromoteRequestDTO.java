package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Body of a workflow step (start, finish, promote, drop).
 */
@XStreamAlias("promoteRequest")
public class StagingPromoteRequestDTO
{
  private StagingPromoteDTO data;

  public StagingPromoteDTO getData() {
    return data;
  }

  public void setData(final StagingPromoteDTO data) {
    this.data = data;
  }
}
