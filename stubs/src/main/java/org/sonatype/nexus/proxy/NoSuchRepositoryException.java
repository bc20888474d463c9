/*
 * Stand-in for the host: no repository of the given id (or not of the asked kind).
 */
package org.sonatype.nexus.proxy;

public class NoSuchRepositoryException
    extends NoSuchResourceStoreException
{
  public NoSuchRepositoryException(final String message) {
    super(message);
  }
}
