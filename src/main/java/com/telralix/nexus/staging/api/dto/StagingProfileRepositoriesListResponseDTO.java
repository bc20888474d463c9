/*
 * Collects staging repositories for a list response under data. addData appends in call order, and
 * with no getter the list is read only when serialized.
 */
package com.telralix.nexus.staging.api.dto;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A list of staging repositories.
 */
@XStreamAlias("stagingRepositories")
public class StagingProfileRepositoriesListResponseDTO
{
  private final List<StagingProfileRepositoryDTO> data = new ArrayList<>();

  public void addData(final StagingProfileRepositoryDTO repository) {
    data.add(repository);
  }
}
