/*
 * Wraps a single profile under data for a response. It has a setter only, because it is written
 * out and never read here.
 */
package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A profile, as read or updated.
 */
@XStreamAlias("stagingProfileResponse")
public class StagingProfileResponseDTO
{
  private StagingProfileDTO data;

  public void setData(final StagingProfileDTO data) {
    this.data = data;
  }
}
