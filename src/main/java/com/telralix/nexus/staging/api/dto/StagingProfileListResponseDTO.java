/*
 * Collects profiles for a list response under data. addStagingProfile appends in call order, and
 * with no getter the list is read only when serialized.
 */
package com.telralix.nexus.staging.api.dto;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A list of profiles.
 */
@XStreamAlias("stagingProfiles")
public class StagingProfileListResponseDTO
{
  private final List<StagingProfileDTO> data = new ArrayList<>();

  public void addStagingProfile(final StagingProfileDTO profile) {
    data.add(profile);
  }
}
