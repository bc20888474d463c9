/*
 * Describes one activity of a staging repository for output: its name, start and stop times, the
 * user id and address that started it, and its events in list order. Values come in only through
 * setters, and events are added through the live list that the getter returns. The caller builds
 * the object step by step, and it is then serialized.
 */
package com.telralix.nexus.staging.api.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One activity (open, close, ...) of a staging repository, with its events.
 */
@XStreamAlias("stagingActivity")
public class StagingActivityDTO
{
  private String name;

  private Date started;

  private Date stopped;

  private String startedByUserId;

  private String startedByIpAddress;

  private final List<StagingActivityEventDTO> events = new ArrayList<>();

  public void setName(final String name) {
    this.name = name;
  }

  public void setStarted(final Date started) {
    this.started = started;
  }

  public void setStopped(final Date stopped) {
    this.stopped = stopped;
  }

  public void setStartedByUserId(final String startedByUserId) {
    this.startedByUserId = startedByUserId;
  }

  public void setStartedByIpAddress(final String startedByIpAddress) {
    this.startedByIpAddress = startedByIpAddress;
  }

  public List<StagingActivityEventDTO> getEvents() {
    return events;
  }
}
