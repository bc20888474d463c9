/*
 * Handles a POST that starts a new staging repository for the profile named in the URL and returns
 * the new repository's id with the description that was used. The payload gives an optional
 * description, and query parameters prefixed "tag_" become user properties. The profile is read
 * through the staging manager and handed to startStaging together with a deploy request built from
 * the HTTP request. Each kind of failure is logged and turned into a StagingResourceException
 * carrying an HTTP status, so clients get a 4xx or 5xx instead of a raw exception.
 */
package com.telralix.nexus.staging.rest.profile;

import com.google.common.base.Throwables;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingPromoteDTO;
import com.telralix.nexus.staging.api.dto.StagingPromoteRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingPromoteResponseDTO;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rest.RestDeployRequest;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.io.IOException;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Explicitly start and deploy to a stage.
 */
@Named
@Singleton
@Path(WStartResource.PATH)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class WStartResource
    extends ProfileResourceSupport
{
  // JAX-RS path template; getResourceProtection guards the same shape with a wildcard in place of
  // {profileIdKey}.
  public static final String PATH = "/staging/profiles/{profileIdKey}/start";

  // Only a POST handler is defined here, so the resource is marked modifiable but not readable.
  public WStartResource() {
    setModifiable(true);
    setReadable(false);
  }

  @Override
  public Object getPayloadInstance() {
    // Empty DTO that the framework fills from the request body; post casts the payload back to
    // this type.
    return new StagingPromoteRequestDTO();
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Any profile id under this path requires basic authentication plus the nexus:stagingstart
    // permission.
    return new PathProtectionDescriptor("/staging/profiles/*/start", "authcBasic,perms[nexus:stagingstart]");
  }

  @Override
  public String getResourceUri() {
    return PATH;
  }

  @POST
  @ResourceMethodSignature(
      pathParams = {
          @PathParam("profileIdKey")
      },
      input = StagingPromoteRequestDTO.class
  )
  public Object post(Context context, Request request, Response response, Object payload)
      throws StagingResourceException
  {
    // Runs before the try block, so whatever it throws skips the status mapping in the catches
    // below.
    ensureLicenseValid();
    final StagingPromoteRequestDTO requestDto = (StagingPromoteRequestDTO) payload;
    // Uses the payload's description when present, otherwise a fixed default; getData() is
    // dereferenced, so the payload must carry a data element.
    final String description =
        requestDto.getData().getDescription() != null ? requestDto.getData().getDescription() : "Explicitly created.";
    // Gathers the request's query parameters whose names start with "tag_" into the property map
    // that travels with the deploy request.
    final Map<String, String> userProperties =
        RestDeployRequest.convertQueryParametersToProperties(request, "tag_", true);
    try {
      final String profileId = getProfileId(request);
      final CProfile profile = getStagingManager().readProfile(profileId);
      // An unknown profile id gives 404; this exception reaches the last catch, where
      // propagateIfInstanceOf rethrows it unchanged.
      if (profile == null) {
        final String message =
            String.format("Cannot create Staging Repository, profile with id '%s' does not exist.", profileId);
        getLogger().warn(message);
        throw StagingResourceException.withMessage(Status.CLIENT_ERROR_NOT_FOUND, message);
      }
      // The deploy request takes its repository type from the profile and always uses
      // AcceptMode.DEPLOY.
      final RestDeployRequest deployRequest = RestDeployRequest
          .createFrom(profile.getRepositoryType(), null, request, AcceptMode.DEPLOY, userProperties);
      final String stagingRepositoryId =
          getStagingManager().startStaging(profile, deployRequest, description);
      // The response echoes the description actually used, so a client that sent none sees the
      // default text.
      final StagingPromoteDTO data = new StagingPromoteDTO();
      data.setStagedRepositoryId(stagingRepositoryId);
      data.setDescription(description);
      final StagingPromoteResponseDTO responseDto = new StagingPromoteResponseDTO();
      responseDto.setData(data);
      return responseDto;
    }
    catch (StagingWorkflowException e) {
      // A workflow rejection is treated as a client error: 400, with the cause's message appended.
      getLogger().warn("Cannot create Staging Repository, invalid workflow progression.", e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_BAD_REQUEST, e,
          "Cannot create Staging Repository, invalid workflow progression: " + e.getMessage());
    }
    catch (StagingConfigurationException e) {
      // A mismatch between profile and server configuration is a server fault, reported as 500 and
      // logged at error.
      getLogger().error("Staging Profile configuration and Nexus configuration out of sync.", e);
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e,
          "Staging Profile configuration and Nexus configuration out of sync: " + e.getMessage());
    }
    catch (IOException e) {
      getLogger().error("IO Error while attempting to start staging repository.", e);
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e,
          "IO Error while attempting to start staging repository: " + e.getMessage());
    }
    catch (AccessDeniedException e) {
      // Permission failures become 403, passing the original message through unchanged.
      getLogger().warn(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage());
    }
    catch (LicensingException e) {
      // Licensing failures become 402 with no cause attached and nothing logged.
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e.getMessage());
    }
    catch (Exception e) {
      // Without this, the 404 thrown for a missing profile would be logged and rewrapped as a 500
      // "Unhandled" error.
      Throwables.propagateIfInstanceOf(e, StagingResourceException.class);
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e,
          "Unhandled: " + e.getMessage());
    }
  }
}
