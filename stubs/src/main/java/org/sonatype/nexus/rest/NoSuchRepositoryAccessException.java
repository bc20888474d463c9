/*
 * Stand-in for the host: a repository that exists but that the user may not see.
 */
package org.sonatype.nexus.rest;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;

public class NoSuchRepositoryAccessException
    extends NoSuchRepositoryException
{
  public NoSuchRepositoryAccessException(final String message) {
    super(message);
  }
}
