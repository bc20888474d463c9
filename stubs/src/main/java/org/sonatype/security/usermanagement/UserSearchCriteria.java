/*
 * Stand-in for the host: what a user search asks for (users holding one of the roles).
 */
package org.sonatype.security.usermanagement;

import java.util.HashSet;
import java.util.Set;

public class UserSearchCriteria
{
  private Set<String> oneOfRoleIds = new HashSet<>();

  public Set<String> getOneOfRoleIds() {
    return oneOfRoleIds;
  }

  public void setOneOfRoleIds(final Set<String> oneOfRoleIds) {
    this.oneOfRoleIds = oneOfRoleIds;
  }
}
