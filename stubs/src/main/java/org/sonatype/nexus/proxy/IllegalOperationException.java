/*
 * Stand-in for the host: an operation the repository refuses (write policy, group, read-only).
 */
package org.sonatype.nexus.proxy;

public class IllegalOperationException
    extends Exception
{
  public IllegalOperationException(final String message) {
    super(message);
  }
}
