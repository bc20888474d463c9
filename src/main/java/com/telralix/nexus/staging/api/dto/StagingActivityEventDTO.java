/*
 * One event within an activity: when it happened, its name, an int severity and its named
 * properties. Properties are added through the live list the getter returns. Severity stays 0
 * unless set.
 */
package com.telralix.nexus.staging.api.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One event of an activity.
 */
@XStreamAlias("stagingActivityEvent")
public class StagingActivityEventDTO
{
  private Date timestamp;

  private String name;

  private int severity;

  private final List<StagingPropertyDTO> properties = new ArrayList<>();

  public void setTimestamp(final Date timestamp) {
    this.timestamp = timestamp;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setSeverity(final int severity) {
    this.severity = severity;
  }

  public List<StagingPropertyDTO> getProperties() {
    return properties;
  }
}
