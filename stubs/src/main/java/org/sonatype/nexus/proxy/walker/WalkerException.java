/*
 * Stand-in for the host: a walk failed; the cause is what stopped it.
 */
package org.sonatype.nexus.proxy.walker;

public class WalkerException
    extends RuntimeException
{
  public WalkerException(final WalkerContext walkerContext, final Throwable cause) {
    super("Walk of " + walkerContext.getRepository().getId() + ":" + walkerContext.getResourceStoreRequest()
        + " failed: " + cause.getMessage(), cause);
  }
}
