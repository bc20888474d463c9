/*
 * A name and value pair in an activity event's property list. Both fields are set-only and are
 * read back only by serialization.
 */
package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A named value.
 */
@XStreamAlias("stagingProperty")
public class StagingPropertyDTO
{
  private String name;

  private String value;

  public void setName(final String name) {
    this.name = name;
  }

  public void setValue(final String value) {
    this.value = value;
  }
}
