/*
 * Holds the staging repository ids of a bulk action. The getter returns the live list, so callers
 * add ids through it.
 */
package com.telralix.nexus.staging.api.dto;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The staging repositories of a bulk action.
 */
@XStreamAlias("stagingAction")
public class StagingActionDTO
{
  private final List<String> stagedRepositoryIds = new ArrayList<>();

  public List<String> getStagedRepositoryIds() {
    return stagedRepositoryIds;
  }
}
