/*
 * Stand-in for the host: no user has the id asked for.
 */
package org.sonatype.security.usermanagement;

public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }
}
