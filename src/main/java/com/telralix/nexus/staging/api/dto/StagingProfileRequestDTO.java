/*
 * Wraps the profile of an update body under data. There is no setter, so XStream fills the field
 * when it reads the body.
 */
package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Body of a profile update.
 */
@XStreamAlias("stagingProfileRequest")
public class StagingProfileRequestDTO
{
  private StagingProfileDTO data;

  public StagingProfileDTO getData() {
    return data;
  }
}
