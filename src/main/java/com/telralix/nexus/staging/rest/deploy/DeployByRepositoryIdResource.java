package com.telralix.nexus.staging.rest.deploy;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.rest.StagingResourceException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.AbstractResourceStoreContentPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

/**
 * Staging deploy resource that targets a repository given by its ID.
 * <p/>
 * This resource will be inserted in Nexus REST API, and is protected.
 */
@Named
@Singleton
@Path(DeployByRepositoryIdResource.PATH)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class DeployByRepositoryIdResource
    extends AbstractResourceStoreContentPlexusResource
    implements PlexusResource
{
  /**
   * Name of the expected resource path parameter the holds {@link org.sonatype.nexus.proxy.repository.Repository} ID.
   */
  public static final String REPOSITORY_ID_KEY = "repositoryId";

  /**
   * Path of the resource, relative (mounted on some root above).
   */
  public static final String PATH = "/staging/deployByRepositoryId/{" + REPOSITORY_ID_KEY + '}';

  // Tells whether the repository ID names a staging repository.
  private final StagingManager stagingManager;

  @Inject
  public DeployByRepositoryIdResource(final StagingManager stagingManager) {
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
    // Covers every path below the repository ID and requires the stagingdeploy permission.
    // getResourceStoreRequest relies on this check.
    return new PathProtectionDescriptor("/staging/deployByRepositoryId/**", "contentAuthcBasic,perms[nexus:stagingdeploy]");
  }

  @Override
  public Object getPayloadInstance() {
    // No request entity is converted into a DTO for this resource.
    return null;
  }

  @Override
  protected ResourceStoreRequest getResourceStoreRequest(final Request request) {
    // The authorized flag is set because the path protection above has already passed. Loosening
    // that protection also widens what this flag lets through.
    final ResourceStoreRequest rsr = super.getResourceStoreRequest(request);

    // we already know user is authorized, based on path protection
    rsr.getRequestContext().put("request.authorized", Boolean.TRUE);

    return rsr;
  }

  @Override
  protected ResourceStore getResourceStore(final Request request)
      throws NoSuchResourceStoreException, StagingResourceException
  {
    // The repository ID must name a staging repository: the stagingdeploy permission covers no
    // other. Any failure here, including an unknown ID, is reported as 400 rather than 404.
    try {
      // extract method parameters
      final String repositoryId = (String) request.getAttributes().get(REPOSITORY_ID_KEY);

      final Repository repository = getRepositoryRegistry().getRepository(repositoryId);
      stagingManager.getStageRepositoryById(repositoryId);
      return repository;
    }
    catch (final Exception e) {
      getLogger().debug(e.getMessage(), e);

      // we have param problem the request, fail with bad request
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_BAD_REQUEST, e, e.getMessage());
    }
  }

}
