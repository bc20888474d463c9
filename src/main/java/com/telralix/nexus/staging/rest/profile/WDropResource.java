/*
 * REST endpoint that drops a staged repository belonging to a profile, through a POST to the
 * profile's drop path with a StagingPromoteRequestDTO body. The Restlet post callback and the
 * JAX-RS @POST entry both end in dropStagingRepository. That method checks the license, asks the
 * staging manager to drop the repository, and maps each kind of failure to an HTTP status.
 */
package com.telralix.nexus.staging.rest.profile;

import com.google.common.base.Throwables;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingPromoteRequestDTO;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Drop resource using POST call with PromoteRequest.
 */
@Named
@Singleton
@Path(WDropResource.PATH)
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class WDropResource
    extends ProfileResourceSupport
{
  // JAX-RS path template. The protection descriptor uses the same path with a wildcard in place of
  // the profile id.
  public static final String PATH = "/staging/profiles/{profileIdKey}/drop";

  // Marks the resource as accepting writes but not reads.
  public WDropResource() {
    this.setModifiable(true);
    this.setReadable(false);
  }

  @Override
  public Object getPayloadInstance() {
    return new StagingPromoteRequestDTO();
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Matches any profile id segment and requires basic authentication plus the stagingdrop
    // permission.
    return new PathProtectionDescriptor("/staging/profiles/*/drop", "authcBasic,perms[nexus:stagingdrop]");
  }

  @Override
  public String getResourceUri() {
    return PATH;
  }

  @Override
  public Object post(final Context context, final Request request, final Response response, final Object payload)
      throws StagingResourceException
  {
    // The profile id comes from the request path, and the payload has the type that
    // getPayloadInstance supplied. Returning null sends no response body.
    dropStagingRepository(getProfileId(request), (StagingPromoteRequestDTO) payload);
    return null;
  }

  @POST
  public void dropStagingRepository(
      @PathParam("profileIdKey") final String profileId,
      final StagingPromoteRequestDTO data)
      throws StagingResourceException
  {
    // Called outside the try, so anything it throws is not translated by the handlers below.
    ensureLicenseValid();

    try {
      // The profile is read first and passed straight to the drop call, with the staged repository
      // id and description taken from the request body, so data.getData() must be non-null.
      getStagingManager().dropStagingRepository(
          getStagingManager().readProfile(profileId),
          data.getData().getStagedRepositoryId(),
          data.getData().getDescription(),
          false,
          true,
          false);
    }
    catch (StagingWorkflowException e) {
      // Workflow errors map to 400, configuration and IO errors to 500, access denial to 403, and
      // licensing to 402.
      getLogger().error("Unable to drop staging repository", e);
      throw StagingResourceException.withCauseAndMessage(
          Status.CLIENT_ERROR_BAD_REQUEST,
          e,
          "Cannot drop Staging Repository, invalid workflow progression: " + e.getMessage());
    }
    catch (StagingConfigurationException e) {
      getLogger().error("Unable to drop staging repository", e);
      throw StagingResourceException.withCauseAndMessage(
          Status.SERVER_ERROR_INTERNAL,
          e,
          "Staging Profile configuration and Nexus configuration out of sync: " + e.getMessage());
    }
    catch (IOException e) {
      getLogger().error("Unable to drop staging repository", e);
      throw StagingResourceException.withCauseAndMessage(
          Status.SERVER_ERROR_INTERNAL,
          e,
          "IO Error while attempting to drop staging repository: " + e.getMessage());
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_FORBIDDEN, e);
    }
    catch (LicensingException e) {
      // The licensing failure is passed on as 402 without logging.
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e);
    }
    catch (Exception e) {
      // A StagingResourceException raised deeper is rethrown unchanged, so the status it carries
      // is kept. Anything else becomes a 500 with an "Unhandled:" message.
      Throwables.propagateIfInstanceOf(e, StagingResourceException.class);
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e, "Unhandled: " + e.getMessage());
    }
  }
}
