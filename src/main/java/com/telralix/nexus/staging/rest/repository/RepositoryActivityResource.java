/*
 * Serves the recorded activities of one staging repository as a read-only list. Both GET entry
 * points end in get(repoId), which asks the ActivityManager for the repository's activities and
 * copies them into DTOs. The copy runs through a chain of convert overloads: each activity, then
 * each of its events, then each event property. A null or empty activity list is answered with 404
 * instead of an empty result.
 */
package com.telralix.nexus.staging.rest.repository;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.api.dto.StagingActivityDTO;
import com.telralix.nexus.staging.api.dto.StagingActivityEventDTO;
import com.telralix.nexus.staging.api.dto.StagingPropertyDTO;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.persist.model.CActivity;
import com.telralix.nexus.staging.persist.model.CActivityEvent;
import com.telralix.nexus.staging.persist.model.CProperty;
import com.telralix.nexus.staging.persist.model.CUser;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Staging Activity resource.
 */
@Named
@Singleton
@Path(RepositoryActivityResource.PATH)
public class RepositoryActivityResource
    extends RepositoryResourceSupport
{
  /**
   * The {repositoryIdKey} segment is the id both get methods work on.
   */
  public static final String PATH = "/staging/repository/{repositoryIdKey}/activity";

  /**
   * Source of the stored activities; it is set once in the constructor and never replaced.
   */
  private final ActivityManager activityManager;

  @Inject
  public RepositoryActivityResource(final ActivityManager activityManager) {
    // Construction fails at once when no manager is injected, rather than on the first request.
    this.activityManager = Preconditions.checkNotNull(activityManager);
    setModifiable(false);
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Activity of any repository under this path requires basic authentication plus
    // nexus:stagingprofilerepos.
    return new PathProtectionDescriptor("/staging/repository/*/activity", "authcBasic,perms[nexus:stagingprofilerepos]");
  }

  @Override
  @Deprecated
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws StagingResourceException
  {
    // Restlet entry point: takes the id from the request and delegates, so both APIs share one
    // code path.
    final String repoId = getRepositoryId(request);
    return get(repoId);
  }

  @GET
  @Produces({"application/xml", "application/json"})
  public List<StagingActivityDTO> get(
      @PathParam("repositoryIdKey") final String repoId
  )
      throws StagingResourceException
  {
    List<CActivity> activities = activityManager.list(repoId);
    // Null and empty are handled alike, so an unknown repository and one with no recorded activity
    // both give 404.
    if (activities == null || activities.isEmpty()) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_NOT_FOUND, "No activity for repository: " + repoId);
    }
    return convert(activities);
  }

  private List<StagingActivityDTO> convert(final List<CActivity> source) {
    // The output keeps the source order, one DTO per activity; the capacity is preset to the input
    // size.
    List<StagingActivityDTO> target = Lists.newArrayListWithCapacity(source.size());
    for (CActivity item : source) {
      target.add(convert(item));
    }
    return target;
  }

  private StagingActivityDTO convert(final CActivity source) {
    StagingActivityDTO target = new StagingActivityDTO();

    target.setName(source.getName());
    target.setStarted(source.getStarted());
    target.setStopped(source.getStopped());

    CUser startedBy = source.getStartedBy();
    // startedBy is optional; when it is absent, the user id and IP address stay unset on the DTO.
    if (startedBy != null) {
      target.setStartedByUserId(startedBy.getId());
      target.setStartedByIpAddress(startedBy.getIp());
    }

    // Events are appended to the list the DTO already holds, so getEvents() must return a list,
    // not null.
    for (CActivityEvent item : source.getEvents()) {
      target.getEvents().add(convert(item));
    }
    return target;
  }

  private StagingActivityEventDTO convert(final CActivityEvent source) {
    StagingActivityEventDTO target = new StagingActivityEventDTO();

    target.setTimestamp(source.getTimestamp());
    target.setName(source.getName());
    target.setSeverity(source.getSeverity());

    // Properties are appended to the event DTO's own list in source order, under the same rule as
    // events.
    for (CProperty item : source.getProperties()) {
      target.getProperties().add(convert(item));
    }

    return target;
  }

  /**
   * Leaf of the conversion chain: a plain name and value copy.
   */
  private StagingPropertyDTO convert(final CProperty source) {
    StagingPropertyDTO target = new StagingPropertyDTO();

    target.setName(source.getName());
    target.setValue(source.getValue());

    return target;
  }
}
