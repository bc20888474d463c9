/*
 * Stand-in for the host: a failure of a resource call, answered by the HTTP front with its status
 * and message.
 */
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException
    extends Exception
{
  private final Status status;

  public ResourceException(final Status status, final String message, final Throwable cause) {
    super(message != null ? message : cause != null ? cause.getMessage() : status.getDescription(), cause);
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
