/*
 * Serves the staging move and delete operations under the beta path. Each handler logs a
 * deprecation warning naming the v1 path, then passes the same arguments to a StagingResource it
 * builds itself and returns that Response unchanged. Both handlers require an authenticated
 * caller.
 */
package com.telralix.nexus.staging.internal;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.Resource;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Deprecated beta staging endpoints; each call is delegated to {@link StagingResource}.
 */
@Deprecated
@Named
@Singleton
@Path(StagingResourceBeta.RESOURCE_URI)
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class StagingResourceBeta
    extends ComponentSupport
    implements Resource
{
  /**
   * Base path for both handlers, and also the path named in the warning text.
   */
  static final String RESOURCE_URI = "/beta/staging";

  private final StagingResource delegate;

  @Inject
  public StagingResourceBeta(final StagingService stagingService) {
    // Built here rather than injected, so this delegate uses the injected StagingService but is a
    // separate instance.
    delegate = new StagingResource(stagingService);
  }

  @POST
  @Path("/move/{destination}")
  @Produces({APPLICATION_JSON})
  @RequiresAuthentication
  public Response move(@PathParam("destination") final String destination, @Context final UriInfo uriInfo) {
    // Logged on every call, before delegating, so each use of the old route is recorded.
    log.warn("Deprecated endpoint: {}, please use: {}", RESOURCE_URI, "/v1/staging");
    return delegate.move(destination, uriInfo);
  }

  @POST
  @Path("/delete")
  @Produces({APPLICATION_JSON})
  @RequiresAuthentication
  public Response delete(@Context final UriInfo uriInfo) {
    log.warn("Deprecated endpoint: {}, please use: {}", RESOURCE_URI, "/v1/staging");
    return delegate.delete(uriInfo);
  }
}
