/*
 * Stand-in for the host: the answer a resource may set a status on.
 */
package org.restlet.data;

public class Response
{
  private Status status;

  public Status getStatus() {
    return status;
  }

  public void setStatus(final Status status) {
    this.status = status;
  }
}
