/*
 * Carries one staging repository for output. It holds the ids and names of the repository and its
 * profile, its state, its description and parent group, the creator's user id, address and agent,
 * and its creation and update times. Most fields have setters only; profileId and description can
 * also be read back.
 */
package com.telralix.nexus.staging.api.dto;

import java.util.Date;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A staging repository: its state ("type"), profile, creator and description. The transitioning
 * flag and the notification count are left out (null) for clients that predate them.
 */
@XStreamAlias("stagingProfileRepository")
public class StagingProfileRepositoryDTO
{
  private String repositoryId;

  private String repositoryName;

  private String profileId;

  private String profileName;

  /**
   * The state is held as a plain string, so whatever the caller sets is sent as given.
   */
  private String type;

  private String description;

  private String parentGroupId;

  private String userId;

  private String ipAddress;

  private String userAgent;

  /**
   * Creation and update times are set separately, so nothing here keeps them in order.
   */
  private Date created;

  private Date updated;

  /**
   * These are boxed rather than boolean and int, so they stay null until set. XStream writes no
   * element for a null field.
   */
  private Boolean transitioning;

  private Integer notifications;

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getProfileId() {
    return profileId;
  }

  public void setProfileId(final String profileId) {
    this.profileId = profileId;
  }

  public void setProfileName(final String profileName) {
    this.profileName = profileName;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public void setParentGroupId(final String parentGroupId) {
    this.parentGroupId = parentGroupId;
  }

  public void setUserId(final String userId) {
    this.userId = userId;
  }

  public void setIpAddress(final String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public void setUserAgent(final String userAgent) {
    this.userAgent = userAgent;
  }

  public void setCreated(final Date created) {
    this.created = created;
  }

  public void setUpdated(final Date updated) {
    this.updated = updated;
  }

  public void setTransitioning(final Boolean transitioning) {
    this.transitioning = transitioning;
  }

  public void setNotifications(final Integer notifications) {
    this.notifications = notifications;
  }
}
