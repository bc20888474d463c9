/*
 * Stand-in for the host: an operation the current user may not do.
 */
package org.sonatype.nexus.proxy;

public class AccessDeniedException
    extends Exception
{
  public AccessDeniedException(final String message) {
    super(message);
  }
}
