/*
 * Stand-in for the host: who the current thread works for (see org.sonatype.nexus.bootstrap.HostClientInfoProvider).
 */
package org.sonatype.nexus.auth;

public interface ClientInfoProvider
{
  ClientInfo getCurrentThreadClientInfo();
}
