/*
 * Stand-in for the host: no resource store (repository) of the given id.
 */
package org.sonatype.nexus.proxy;

public class NoSuchResourceStoreException
    extends Exception
{
  public NoSuchResourceStoreException(final String message) {
    super(message);
  }
}
