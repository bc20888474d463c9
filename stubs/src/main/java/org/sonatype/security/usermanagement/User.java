/*
 * Stand-in for the host: a user, with name and e-mail address.
 */
package org.sonatype.security.usermanagement;

public interface User
{
  String getUserId();

  String getFirstName();

  String getLastName();

  String getEmailAddress();
}
