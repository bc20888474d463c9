/*
 * Stand-in for the host: the base of its REST resources. Readable/modifiable switch GET and
 * POST/PUT/DELETE on and off (the HTTP front answers 405 for a switched-off method, as do the
 * methods a resource does not override); without strict checking the resource also serves the
 * paths below its URI template; references are built from the request's address.
 */
package org.sonatype.plexus.rest.resource;

import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPlexusResource
    implements PlexusResource
{
  protected final Logger log = LoggerFactory.getLogger(getClass());

  private boolean readable = true;

  private boolean modifiable = false;

  private boolean requireStrictChecking = true;

  protected Logger getLogger() {
    return log;
  }

  @Override
  public boolean isReadable() {
    return readable;
  }

  public void setReadable(final boolean readable) {
    this.readable = readable;
  }

  @Override
  public boolean isModifiable() {
    return modifiable;
  }

  public void setModifiable(final boolean modifiable) {
    this.modifiable = modifiable;
  }

  @Override
  public boolean isRequireStrictChecking() {
    return requireStrictChecking;
  }

  public void setRequireStrictChecking(final boolean requireStrictChecking) {
    this.requireStrictChecking = requireStrictChecking;
  }

  @Override
  public Object getPayloadInstance() {
    return null;
  }

  @Override
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws ResourceException
  {
    throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, null, null);
  }

  @Override
  public Object post(final Context context, final Request request, final Response response, final Object payload)
      throws ResourceException
  {
    throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, null, null);
  }

  @Override
  public Object put(final Context context, final Request request, final Response response, final Object payload)
      throws ResourceException
  {
    throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, null, null);
  }

  @Override
  public void delete(final Context context, final Request request, final Response response)
      throws ResourceException
  {
    throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, null, null);
  }

  /**
   * The root the host serves from, ending in a slash.
   */
  protected Reference getContextRoot(final Request request) {
    return request.getRootRef();
  }

  /**
   * The base reference followed by the relative part.
   */
  protected Reference createReference(final Reference base, final String relPart) {
    return new Reference(base.toString() + relPart);
  }

  /**
   * The address of the request (without its query) followed by "/" and the child path.
   */
  protected Reference createChildReference(final Request request, final PlexusResource resource,
                                           final String childPath)
  {
    final String uri = request.getResourceRef().toString();
    final String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
    return new Reference((path.endsWith("/") ? path : path + "/") + childPath);
  }
}
