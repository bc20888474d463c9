/*
 * Reads and updates one staging repository record. GET looks the repository up inside a browse of
 * the staging configuration, converts it together with its profile, and answers 404 when the id is
 * unknown or conversion fails; the result may be downgraded for the client's User-Agent version.
 * PUT runs inside apply, changes only the description, calls repositoryUpdated, and returns the
 * converted record, or 500 if conversion then fails. The Restlet get and put methods take the id
 * from the request and delegate to the JAX-RS methods.
 */
package com.telralix.nexus.staging.rest.repository;

import com.telralix.nexus.staging.api.dto.StagingProfileRepositoryDTO;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.rest.StagingResourceException;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Staging Repository resource.
 */
@Named
@Singleton
@Path(RepositoryResource.PATH)
public class RepositoryResource
    extends RepositoryResourceSupport
{
  public static final String PATH = "/staging/repository/{repositoryIdKey}";

  public RepositoryResource() {
    // Marked modifiable so that PUT updates are accepted.
    setModifiable(true);
  }

  @Override
  public Object getPayloadInstance() {
    // Payload type for PUT; put casts the body back to this DTO.
    return new StagingProfileRepositoryDTO();
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Any repository id under this path requires basic authentication plus
    // nexus:stagingprofilerepos.
    return new PathProtectionDescriptor("/staging/repository/*", "authcBasic,perms[nexus:stagingprofilerepos]");
  }

  @Override
  @Deprecated
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws StagingResourceException
  {
    // Restlet entry point: takes the id and User-Agent from the request and delegates.
    final String repoId = getRepositoryId(request);
    return get(repoId, getUserAgent(request));
  }

  @GET
  @Produces({"application/xml", "application/json"})
  public StagingProfileRepositoryDTO get(
      @PathParam("repositoryIdKey") final String repoId,
      @HeaderParam("User-Agent") final String userAgent
  )
      throws StagingResourceException
  {
    log.debug("Fetching: {}", repoId);

    StagingProfileRepositoryDTO result = getStagingConfiguration()
        .browse(new ConfigurationFunctionSupport<StagingProfileRepositoryDTO>()
        {
          @Override
          @Nullable
          protected StagingProfileRepositoryDTO doApply() throws Exception {
            // A null from findRepository ends the lookup, and the caller turns that into 404.
            CStageRepository repository = findRepository(repoId);
            if (repository == null) {
              return null;
            }
            CProfile profile = getProfile(repository.getProfileId());
            // A conversion failure is logged and also yields null, so the client gets the same 404
            // as for an unknown id.
            try {
              return RepositoryResource.this.convert(repository, profile);
            }
            catch (Exception e) {
              RepositoryResource.this.log.warn("Failed to convert repository item: {}; ignoring", repository, e);
            }
            return null;
          }
        });

    if (result == null) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_NOT_FOUND, "No such repository: " + repoId);
    }

    // maybe downgrade based on client version
    return maybeDowngrade(result, userAgent);
  }

  @Override
  public Object put(
      final Context context,
      final Request request,
      final Response response,
      final Object payload
  )
      throws ResourceException
  {
    final String repoId = getRepositoryId(request);
    // The body is cast to the type that getPayloadInstance supplies.
    return update(repoId, (StagingProfileRepositoryDTO) payload);
  }

  @PUT
  @Consumes({"application/xml", "application/json"})
  @Produces({"application/xml", "application/json"})
  public StagingProfileRepositoryDTO update(
      @PathParam("repositoryIdKey") final String repoId,
      final StagingProfileRepositoryDTO updated
  )
      throws StagingResourceException
  {
    log.debug("Updating: {}", repoId);
    // Uses apply, unlike get's browse, because this function changes the stored item.
    StagingProfileRepositoryDTO result = getStagingConfiguration()
        .apply(new ConfigurationFunctionSupport<StagingProfileRepositoryDTO>()
        {
          @Override
          protected StagingProfileRepositoryDTO doApply() throws Exception {
            // Unlike get's findRepository there is no null check here; whatever getRepository
            // throws leaves through apply.
            CStageRepository item = getRepository(repoId);
            // Only the description is taken from the payload; every other field of updated is
            // ignored.
            item.setDescription(updated.getDescription());
            CProfile profile = getProfile(item.getProfileId());
            // Runs after the description change and before conversion, all within the same apply
            // call.
            repositoryUpdated(repoId);
            try {
              return RepositoryResource.this.convert(item, profile);
            }
            catch (Exception e) {
              // Logged at warn; the null returned here leads to the 500 below.
              RepositoryResource.this.log.warn("Failed to convert repository item: {}; ignoring", item, e);
            }
            return null;
          }
        });

    // null only when the update was saved but its response could not be built
    if (result == null) {
      throw StagingResourceException.withMessage(Status.SERVER_ERROR_INTERNAL, "Repository updated, but failed to convert: " + repoId);
    }

    return result;
  }
}
