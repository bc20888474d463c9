/*
 * Stand-in for the host: an HTTP request as the host's front hands it to a resource.
 */
package org.restlet.data;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Request
{
  private final Map<String, Object> attributes = new HashMap<>();

  private final Method method;

  private final Reference resourceRef;

  private final InputStream entity;

  private final ClientInfo clientInfo = new ClientInfo();

  public Request(final Method method, final Reference resourceRef, final InputStream entity) {
    this.method = method;
    this.resourceRef = resourceRef;
    this.entity = entity;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  public Method getMethod() {
    return method;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  public InputStream getEntityStream() {
    return entity;
  }
}
