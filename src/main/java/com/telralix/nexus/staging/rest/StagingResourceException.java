/*
 * Carries an HTTP status with an optional cause and message out of a staging resource; each
 * factory passes null for whatever it is not given.
 */
package com.telralix.nexus.staging.rest;

import org.restlet.data.Status;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

/**
 * A failure of a staging resource, answered with its status and message (a PlexusResourceException,
 * as ProfileResource.put declares only that).
 */
public class StagingResourceException
    extends PlexusResourceException
{
  public StagingResourceException(final Status status, final Throwable cause, final String message) {
    // The superclass takes the message before the cause, the reverse of this constructor's
    // parameter order, so the arguments are swapped here.
    super(status, message, cause);
  }

  /**
   * For a refusal with no underlying exception; the cause stays null.
   */
  public static StagingResourceException withMessage(final Status status, final String message) {
    return new StagingResourceException(status, null, message);
  }

  /**
   * For wrapping a caught exception as the response; the message stays null.
   */
  public static StagingResourceException withCause(final Status status, final Throwable cause) {
    return new StagingResourceException(status, cause, null);
  }

  public static StagingResourceException withCauseAndMessage(final Status status, final Throwable cause,
                                                             final String message)
  {
    return new StagingResourceException(status, cause, message);
  }
}
