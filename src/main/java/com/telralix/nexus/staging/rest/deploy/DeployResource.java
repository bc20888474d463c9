/*
 * Decides where a staging deploy goes. A request under /staging/deploy/{repositoryType} is turned
 * into a RestDeployRequest, and StagingManager picks the repository, which becomes the resource
 * store that the inherited content handling works on. Access needs basic authentication plus the
 * nexus:stagingdeploy permission, and the store request is then flagged as already authorized.
 * getResourceStore maps failures from this choice to HTTP statuses.
 */
package com.telralix.nexus.staging.rest.deploy;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.rest.RestDeployRequest;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Nexus Staging Suite create and deploy resource.
 * <p/>
 * This resource will be inserted in Nexus REST API, and is protected.
 */
@Named
@Singleton
@Path(DeployResource.PATH)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class DeployResource
    extends AbstractResourceStoreContentPlexusResource
    implements PlexusResource
{
  /**
   * Name of the expected resource path parameter the holds type of the repository the deploy will be directed.
   */
  public static final String REPOSITORY_TYPE_KEY = "repositoryType";

  /**
   * Path of the resource, relative (mounted on some root above).
   */
  public static final String PATH = "/staging/deploy/{" + REPOSITORY_TYPE_KEY + '}';

  // Chooses the target repository for each deploy request. The resource is a singleton, so one
  // instance serves all requests.
  private final StagingManager stagingManager;

  @Inject
  public DeployResource(final StagingManager stagingManager) {
    super();
    this.stagingManager = Preconditions.checkNotNull(stagingManager);
    this.setRequireStrictChecking(false);
  }

  @Override
  public String getResourceUri() {
    return PATH;
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // The pattern covers every path below /staging/deploy, so both the repository type segment and
    // the artifact path after it are protected.
    return new PathProtectionDescriptor("/staging/deploy/**", "contentAuthcBasic,perms[nexus:stagingdeploy]");
  }

  @Override
  public Object getPayloadInstance() {
    // Returns null, so no DTO is supplied for the request body.
    return null;
  }

  @Override
  protected ResourceStoreRequest getResourceStoreRequest(final Request request) {
    final ResourceStoreRequest rsr = super.getResourceStoreRequest(request);

    // we already know user is authorized, based on path protection
    rsr.getRequestContext().put("request.authorized", Boolean.TRUE);

    return rsr;
  }

  @Override
  protected ResourceStore getResourceStore(final Request request)
      throws NoSuchResourceStoreException, StagingResourceException
  {
    // extract method parameters
    final String repositoryType = (String) request.getAttributes().get(REPOSITORY_TYPE_KEY);

    // Combines the type from the path, the resource store path of the request and the request
    // itself, in DEPLOY mode. ProfileEvaluateResource builds its request with the same call.
    final RestDeployRequest dr = RestDeployRequest
        .createFrom(repositoryType, getResourceStorePath(request), request, AcceptMode.DEPLOY);
    try {
      // The returned repository becomes the store for this request. Selection and workflow
      // problems map to 400, and configuration and IO problems map to 500.
      return stagingManager.getRepositoryForDeployRequest(dr);
    }
    catch (final ProfileSelectionException e) {
      getLogger().debug(e.getMessage(), e);
      // we have param problem the request, fail with bad request
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_BAD_REQUEST, e);
    }
    catch (final StagingWorkflowException e) {
      getLogger().debug(e.getMessage(), e);
      // we have some workflow problem (like target already exists), fail with bad request
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_BAD_REQUEST, e);
    }
    catch (final StagingConfigurationException e) {
      getLogger().debug(e.getMessage(), e);
      // Configuration errors are server faults, yet they are logged only at debug level.
      throw StagingResourceException.withCause(Status.SERVER_ERROR_INTERNAL, e);
    }
    catch (IOException e) {
      getLogger().debug(e.getMessage(), e);
      throw StagingResourceException.withCause(Status.SERVER_ERROR_INTERNAL, e);
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      // An access failure gives 403 and is logged at error level.
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_FORBIDDEN, e);
    }
    catch (final LicensingException e) {
      // A licence failure gives 402 and is not logged.
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e);
    }
    catch (final Exception e) {
      // rethrow if mapped
      Throwables.propagateIfInstanceOf(e, NoSuchRepositoryException.class);
      // NoSuchRepositoryException and StagingResourceException leave unchanged, so a missing
      // repository still reaches the caller as that exception rather than as a 500. Both rethrows
      // must come before the generic mapping below.
      Throwables.propagateIfInstanceOf(e, StagingResourceException.class);

      getLogger().error(e.getMessage(), e);

      // This is the last catch, and it takes everything else. For example, a NullPointerException
      // with no message becomes a 500 with the text "Unhandled: null".
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e, "Unhandled: " + e.getMessage());
    }
  }
}
