/*
 * Stand-in for the host: its user lookup (see bootstrap.HostSecuritySystem).
 */
package org.sonatype.security;

import java.util.Set;

import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.security.usermanagement.UserSearchCriteria;

public interface SecuritySystem
{
  /**
   * The users holding at least one of the criteria's roles (every user when it names none).
   */
  Set<User> searchUsers(UserSearchCriteria criteria);

  User getUser(String userId) throws UserNotFoundException;
}
