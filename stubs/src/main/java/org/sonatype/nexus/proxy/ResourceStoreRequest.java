/*
 * Stand-in for the host: a request for the item at a path ("/" is the root; kept without a
 * trailing slash), with a context map.
 */
package org.sonatype.nexus.proxy;

import java.util.HashMap;
import java.util.Map;

public class ResourceStoreRequest
{
  private final String requestPath;

  private final Map<String, Object> requestContext = new HashMap<>();

  public ResourceStoreRequest(final String requestPath) {
    this(requestPath, false);
  }

  public ResourceStoreRequest(final String requestPath, final boolean localOnly) {
    final String path = ("/" + (requestPath == null ? "" : requestPath)).replaceAll("/+", "/");
    this.requestPath = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public Map<String, Object> getRequestContext() {
    return requestContext;
  }

  @Override
  public String toString() {
    return requestPath;
  }
}
