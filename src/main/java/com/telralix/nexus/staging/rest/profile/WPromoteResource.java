/*
 * REST endpoint that promotes a staged repository of a profile, through a POST to the profile's
 * promote path with a StagingPromoteRequestDTO body. The Restlet and JAX-RS entries both reach
 * promoteStagingRepository. That method checks the license, rejects an unknown profile with 404,
 * and decides which target repository to send. It then calls the staging manager and maps failures
 * to HTTP statuses, including a 400 for failed staging rules.
 */
package com.telralix.nexus.staging.rest.profile;

import com.google.common.base.Throwables;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRulesFailedException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingPromoteRequestDTO;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rest.ErrorUtils;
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
 * Promotion resource using POST call with PromoteRequest.
 */
@Named
@Singleton
@Path(WPromoteResource.PATH)
@Produces({ "application/xml", "application/json" })
@Consumes({ "application/xml", "application/json" })
public class WPromoteResource
    extends ProfileResourceSupport
{

  public static final String PATH = "/staging/profiles/{profileIdKey}/promote";

  public WPromoteResource() {
    // Marks the resource as accepting writes but not reads.
    this.setModifiable(true);
    this.setReadable(false);
  }

  @Override
  public Object getPayloadInstance() {
    return new StagingPromoteRequestDTO();
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Any profile id segment matches, with basic authentication and the stagingpromote permission
    // required.
    return new PathProtectionDescriptor("/staging/profiles/*/promote", "authcBasic,perms[nexus:stagingpromote]");
  }

  @Override
  public String getResourceUri() {
    return PATH;
  }

  @Override
  public Object post(final Context context, final Request request, final Response response, final Object payload)
      throws StagingResourceException
  {
    // The profile id comes from the request path, and the cast relies on getPayloadInstance. A
    // null return means no response body.
    promoteStagingRepository(getProfileId(request), (StagingPromoteRequestDTO) payload);
    return null;
  }

  @POST
  public void promoteStagingRepository(
      @PathParam("profileIdKey") final String profileId,
      final StagingPromoteRequestDTO data)
      throws StagingResourceException
  {
    // Called before the try, so its failures are not translated by the handlers below.
    ensureLicenseValid();
    try {
      CProfile profile = getStagingManager().readProfile(profileId);
      // This 404 is thrown inside the try. It is caught by the final catch and rethrown unchanged
      // there, so the 404 status survives.
      if (profile == null) {
        throw StagingResourceException.withMessage(Status.CLIENT_ERROR_NOT_FOUND,
            String.format("Cannot promote Staging Repository, profile with id '%s' does not exist.", profileId));
      }
      // By default the target is the one named in the request body.
      String targetRepoId = data.getData().getTargetRepositoryId();
      // a target configured on the profile takes precedence over the requested one
      if (!"_NONE_".equals(profile.getPromoteTargetRepository())) {
        // Any stored value other than "_NONE_" discards the requested target. A profile target of
        // "releases" with a request for "other" sends null, a "_NONE_" profile sends "other", and
        // a null stored value also sends null, since it is not equal to "_NONE_".
        targetRepoId = null;
      }
      getStagingManager().promoteStagingRepository(
          profile,
          data.getData().getStagedRepositoryId(),
          targetRepoId,
          data.getData().getDescription());
    }
    catch (StagingWorkflowException e) {
      // Workflow errors map to 400, configuration and IO errors to 500, access denial to 403, and
      // licensing to 402.
      getLogger().error("Unable to promote staging repository", e);
      throw StagingResourceException.withCauseAndMessage(
          Status.CLIENT_ERROR_BAD_REQUEST,
          e,
          "Cannot promote Staging Repository, invalid workflow progression: " + e.getMessage());
    }
    catch (StagingConfigurationException e) {
      getLogger().error("Unable to promote staging repository", e);
      throw StagingResourceException.withCauseAndMessage(
          Status.SERVER_ERROR_INTERNAL,
          e,
          "Staging Profile configuration and Nexus configuration out of sync: " + e.getMessage());
    }
    catch (IOException e) {
      getLogger().error("Unable to promote staging repository", e);
      throw StagingResourceException.withCauseAndMessage(
          Status.SERVER_ERROR_INTERNAL,
          e,
          "IO Error while attempting to promote staging repository:" + e.getMessage());
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_FORBIDDEN, e);
    }
    catch (LicensingException e) {
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e);
    }
    catch (StagingRulesFailedException e) {
      // Rule failures become a 400 with a message from ErrorUtils. This catch must precede the
      // catch of Exception, or Java rejects it as unreachable.
      throw new StagingResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e, ErrorUtils.stagingRuleFailures(e, getLogger()));
    }
    catch (Exception e) {
      // Keeps the 404 from the missing-profile check, and any other StagingResourceException,
      // intact. Every other exception becomes a 500 with an "Unhandled:" message.
      Throwables.propagateIfInstanceOf(e, StagingResourceException.class);
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e, "Unhandled: " + e.getMessage());
    }
  }

}
