/*
 * Turns a stored staging repository into the DTO the REST clients read, and trims it for older
 * clients. convert joins the stored record with the host's repository name, the profile name, the
 * owner, address and agent taken from its conditions, the live transitioning flag and the activity
 * notification count. maybeDowngrade then parses the client version from the user agent and drops
 * the two newest fields for clients below 2.8.
 */
package com.telralix.nexus.staging.rest.repository;

import com.telralix.nexus.staging.api.dto.StagingProfileRepositoryDTO;
import com.telralix.nexus.staging.internal.NexusClientVersionHelper;
import com.telralix.nexus.staging.internal.StagingPermissionsHelper;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.rest.StagingResourceSupport;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.Path;

import org.restlet.data.Request;
import org.sonatype.aether.version.Version;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;

/**
 * Base of the staging repository resources: each is mounted at its {@link Path}; the view of a
 * staging repository as clients of every version read it.
 */
public abstract class RepositoryResourceSupport
    extends StagingResourceSupport
{
  /**
   * Clients before this version know neither the transitioning flag nor the notification count.
   */
  private static final Version NOTIFYING_CLIENT = NexusClientVersionHelper.version("2.8");

  @Inject
  private StagingPermissionsHelper permissionsHelper;

  @Inject
  private ActivityManager activityManager;

  @Override
  public String getResourceUri() {
    // Every subclass needs a @Path annotation: without one, getAnnotation returns null and this
    // throws NullPointerException.
    return getClass().getAnnotation(Path.class).value();
  }

  protected StagingPermissionsHelper getPermissionsHelper() {
    return permissionsHelper;
  }

  protected String getRepositoryId(final Request request) {
    // Reads the request attribute named repositoryIdKey; it is null when the request carries no
    // such attribute.
    return (String) request.getAttributes().get("repositoryIdKey");
  }

  protected String getUserAgent(final Request request) {
    // May be null when the request names no agent; maybeDowngrade accepts a null agent.
    return request.getClientInfo().getAgent();
  }

  /**
   * NoSuchRepositoryException when the host has no repository of the item's id.
   */
  protected StagingProfileRepositoryDTO convert(final CStageRepository item, @Nullable final CProfile profile)
      throws NoSuchRepositoryException
  {
    final StagingProfileRepositoryDTO dto = new StagingProfileRepositoryDTO();
    dto.setRepositoryId(item.getId());
    // Throws NoSuchRepositoryException when the stored id names no repository in the host, so a
    // stale staging record fails the whole conversion.
    dto.setRepositoryName(getRepositoryRegistry().getRepository(item.getId()).getName());
    dto.setProfileId(item.getProfileId());
    // A profile that is null, for example one no longer found, leaves the profile name null rather
    // than failing.
    dto.setProfileName(profile != null ? profile.getName() : null);
    dto.setType(item.getState());
    dto.setDescription(item.getDescription());
    dto.setParentGroupId(item.getParentId());
    dto.setCreated(item.getCreated());
    dto.setUpdated(item.getUpdated());
    // Conditions of any other type are ignored; if a type repeats, the last one wins because each
    // match overwrites the field.
    for (CCondition condition : item.getConditions()) {
      if ("userId".equals(condition.getType())) {
        dto.setUserId(condition.getValue());
      }
      else if ("ip".equals(condition.getType())) {
        dto.setIpAddress(condition.getValue());
      }
      else if ("userAgent".equals(condition.getType())) {
        dto.setUserAgent(condition.getValue());
      }
    }
    // Both values are read live from the staging manager and activity manager at conversion time,
    // not from the stored record.
    dto.setTransitioning(getStagingManager().isTransitioning(item.getId()));
    dto.setNotifications(activityManager.notificationCount(item.getId()));
    return dto;
  }

  protected StagingProfileRepositoryDTO maybeDowngrade(final StagingProfileRepositoryDTO dto,
                                                       @Nullable final String userAgent)
  {
    // A user agent that yields no staging client version gives a null version, which
    // maybeDowngrade leaves untouched.
    return maybeDowngrade(dto, NexusClientVersionHelper.parseVersionFromUserAgent(userAgent));
  }

  /**
   * Leaves out what an older client does not know; agents that are no staging client get it all.
   */
  protected StagingProfileRepositoryDTO maybeDowngrade(final StagingProfileRepositoryDTO dto,
                                                       @Nullable final Version clientVersion)
  {
    // For example, version 2.7 compares below 2.8, so both fields become null. Version 2.8 or
    // later, or a null version, keeps them. The given DTO is changed in place and returned.
    if (clientVersion != null && clientVersion.compareTo(NOTIFYING_CLIENT) < 0) {
      dto.setTransitioning(null);
      dto.setNotifications(null);
    }
    return dto;
  }
}
