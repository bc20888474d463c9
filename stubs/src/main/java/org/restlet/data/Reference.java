/*
 * Stand-in for the host: the address of a request; the remaining part is the path below the
 * resource's URI template.
 */
package org.restlet.data;

public class Reference
{
  private final String uri;

  private final String query;

  private final String remainingPart;

  public Reference(final String uri, final String query, final String remainingPart) {
    this.uri = uri;
    this.query = query;
    this.remainingPart = remainingPart;
  }

  public Reference(final String uri) {
    this(uri, null, null);
  }

  public Reference getTargetRef() {
    return this;
  }

  public Form getQueryAsForm() {
    return new Form(query);
  }

  public String getRemainingPart() {
    return remainingPart;
  }

  @Override
  public String toString() {
    return uri;
  }
}
