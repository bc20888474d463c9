/*
 * Wraps a bulk action under data. There is no setter, so XStream fills the field when it reads the
 * body.
 */
package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Body of a bulk action.
 */
@XStreamAlias("stagingActionRequest")
public class StagingActionRequestDTO
{
  private StagingActionDTO data;

  public StagingActionDTO getData() {
    return data;
  }
}
