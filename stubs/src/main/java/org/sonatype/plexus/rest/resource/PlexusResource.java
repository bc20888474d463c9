/*
 * Stand-in for the host: a REST resource the host mounts under /service/local at its URI template.
 */
package org.sonatype.plexus.rest.resource;

import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public interface PlexusResource
{
  String getResourceUri();

  PathProtectionDescriptor getResourceProtection();

  /**
   * The object an XML request body is read into, or null when the resource takes none.
   */
  Object getPayloadInstance();

  /**
   * The object the body of a request of the given method is read into.
   */
  default Object getPayloadInstance(Method method) {
    return getPayloadInstance();
  }

  /**
   * Whether GET is served; the front answers 405 otherwise.
   */
  boolean isReadable();

  /**
   * Whether POST, PUT and DELETE are served; the front answers 405 otherwise.
   */
  boolean isModifiable();

  /**
   * Whether a request must address the URI template exactly; otherwise the path below it is the
   * request's remaining part.
   */
  boolean isRequireStrictChecking();

  Object get(Context context, Request request, Response response, Variant variant) throws ResourceException;

  Object post(Context context, Request request, Response response, Object payload) throws ResourceException;

  Object put(Context context, Request request, Response response, Object payload) throws ResourceException;

  void delete(Context context, Request request, Response response) throws ResourceException;
}
