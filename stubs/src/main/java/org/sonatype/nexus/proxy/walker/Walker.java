/*
 * Stand-in for the host: walks the stored items of a repository (see DefaultWalker).
 */
package org.sonatype.nexus.proxy.walker;

public interface Walker
{
  /**
   * Walks the context's repository from the request's path; throws WalkerException when the walk
   * was stopped with a cause (a processor's exception, a storage failure, a missing start).
   */
  void walk(WalkerContext context);
}
