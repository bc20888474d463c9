/*
 * REST endpoint for a single staging profile under /staging/profiles/{profileIdKey}. GET reads the
 * profile, PUT replaces its settings and DELETE removes it, all through the StagingManager from
 * ProfileResourceSupport. GET and DELETE take the ID from the path, while PUT takes it from the
 * data in the body. Every handler turns access denial into 403, and all three require basic
 * authentication and the nexus:stagingprofiles permission.
 */
package com.telralix.nexus.staging.rest.profile;

import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.api.dto.StagingProfileRequestDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileResponseDTO;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

@Named
@Singleton
@Path(ProfileResource.PATH)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class ProfileResource
    extends ProfileResourceSupport
{
  /**
   * Path of the resource, relative (mounted on some root above).
   */
  public static final String PATH = "/staging/profiles/{profileIdKey}";

  public ProfileResource() {
    super();
    // Same setting as in BulkResourceSupport, here for a resource that has PUT and DELETE
    // handlers.
    this.setModifiable(true);
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // The single-segment wildcard matches any profile ID in the path.
    return new PathProtectionDescriptor("/staging/profiles/*", "authcBasic,perms[nexus:stagingprofiles]");
  }

  @Override
  public String getResourceUri() {
    return PATH;
  }

  // GET ----------------------------------------------------------------------

  @GET
  @ResourceMethodSignature(pathParams = @PathParam("profileIdKey"), output = StagingProfileResponseDTO.class)
  @Override
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws StagingResourceException
  {
    StagingProfileResponseDTO result = new StagingProfileResponseDTO();

    try {
      CProfile profile = getStagingManager().readProfile(getProfileId(request));

      // A null from readProfile means there is no such profile, which gives 404 naming the ID from
      // the path.
      if (profile == null) {
        throw StagingResourceException.withMessage(Status.CLIENT_ERROR_NOT_FOUND,
            "Profile ID='" + getProfileId(request) + "' not found"
        );
      }

      result.setData(nexusToRestModel(profile, request));
      return result;
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_FORBIDDEN, e);
    }
  }

  // PUT ----------------------------------------------------------------------

  @PUT
  @ResourceMethodSignature(
      pathParams = @PathParam("profileIdKey"),
      input = StagingProfileRequestDTO.class,
      output = StagingProfileResponseDTO.class
  )
  @Override
  public Object put(final Context context, final Request request, final Response response, final Object payload)
      throws PlexusResourceException
  {
    // the payload is ready to use, this method will be invoked with Entity converted to given type from xml request
    final StagingProfileRequestDTO serviceRequest = (StagingProfileRequestDTO) payload;
    final StagingProfileResponseDTO result = new StagingProfileResponseDTO();

    // With no body, PUT returns an empty response DTO and touches no profile.
    if (serviceRequest != null) {
      // From here on, PUT uses the ID inside the body's data. It never reads the profileIdKey path
      // segment.
      final CProfile profile = restToNexusModel(serviceRequest.getData());

      try {
        final CProfile existingProfile = getStagingManager().readProfile(profile.getId());

        if (existingProfile == null) {
          getLogger().warn("Profile not found, ID=" + profile.getId());

          throw StagingResourceException.withMessage(
              Status.CLIENT_ERROR_NOT_FOUND,
              "Profile with ID='" + profile.getId() + "' not found"
          );
        }

        // Conditions are always taken from the stored profile, so any conditions sent in the body
        // are dropped.
        profile.setConditions(existingProfile.getConditions());

        // Validates the merged profile, conditions included, before it is written.
        validateProfile(profile);

        getStagingManager().updateProfile(profile);

        // The response echoes the profile as written, converted back to the REST model.
        result.setData(nexusToRestModel(profile, request));
      }
      catch (InvalidConfigurationException e) {
        // InvalidConfigurationException from any step in this try is passed to the inherited
        // handler.
        handleConfigurationException(e);
      }
      catch (AccessDeniedException e) {
        getLogger().error(e.getMessage(), e);
        throw StagingResourceException.withCause(Status.CLIENT_ERROR_FORBIDDEN, e);
      }
    }

    return result;
  }

  // DELETE
  // -------------------------------------------------------------------------
  // -------------------------------------------------

  @DELETE
  @ResourceMethodSignature(pathParams = @PathParam("profileIdKey"))
  @Override
  public void delete(final Context context, final Request request, final Response response)
      throws StagingResourceException
  {
    try {
      // DELETE takes the ID straight from the path and makes no existence check here, unlike GET
      // and PUT.
      getStagingManager().deleteProfile(getProfileId(request));
    }
    catch (StagingConfigurationException e) {
      // A configuration error gives 500 but is logged only at debug level, while IO and access
      // errors are logged at error level.
      getLogger().debug(e.getMessage(), e);

      throw StagingResourceException.withCause(Status.SERVER_ERROR_INTERNAL, e);
    }
    catch (IOException e) {
      getLogger().error(e.getMessage(), e);

      throw StagingResourceException.withCause(Status.SERVER_ERROR_INTERNAL, e);
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);

      throw StagingResourceException.withCause(Status.CLIENT_ERROR_FORBIDDEN, e);
    }
  }
}
