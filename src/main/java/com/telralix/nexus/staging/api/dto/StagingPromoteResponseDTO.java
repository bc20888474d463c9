/*
 * Wraps the answer for a started staging repository under data. It reuses the StagingPromoteDTO
 * shape, so clients read the same fields back.
 */
package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Answer of a started staging repository.
 */
@XStreamAlias("promoteResponse")
public class StagingPromoteResponseDTO
{
  private StagingPromoteDTO data;

  public StagingPromoteDTO getData() {
    return data;
  }

  public void setData(final StagingPromoteDTO data) {
    this.data = data;
  }
}
