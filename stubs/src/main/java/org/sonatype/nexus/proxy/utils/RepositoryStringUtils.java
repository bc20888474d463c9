/*
 * Stand-in for the host: repository names for messages.
 */
package org.sonatype.nexus.proxy.utils;

import org.sonatype.nexus.proxy.repository.Repository;

public final class RepositoryStringUtils
{
  private RepositoryStringUtils() {
  }

  public static String getHumanizedNameString(final Repository repository) {
    return String.format("\"%s\" [id=%s]", repository.getName(), repository.getId());
  }
}
