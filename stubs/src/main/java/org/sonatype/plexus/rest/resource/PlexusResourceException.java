/*
 * Stand-in for the host: a failure of a resource call with the status to answer.
 */
package org.sonatype.plexus.rest.resource;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

public class PlexusResourceException
    extends ResourceException
{
  public PlexusResourceException(final Status status, final String message, final Throwable cause) {
    super(status, message, cause);
  }
}
