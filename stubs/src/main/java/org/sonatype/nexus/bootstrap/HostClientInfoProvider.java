/*
 * Stand-in for the host: who the current thread works for. The HTTP front sets the request's user
 * and address around each resource call; outside a request it is the current Shiro
 * subject's principal, with no address.
 */
package org.sonatype.nexus.bootstrap;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.auth.ClientInfoProvider;

@Named
@Singleton
public class HostClientInfoProvider
    implements ClientInfoProvider
{
  private static final ThreadLocal<ClientInfo> CURRENT = new ThreadLocal<>();

  static void set(final ClientInfo clientInfo) {
    if (clientInfo == null) {
      CURRENT.remove();
    }
    else {
      CURRENT.set(clientInfo);
    }
  }

  @Override
  public ClientInfo getCurrentThreadClientInfo() {
    final ClientInfo current = CURRENT.get();
    if (current != null) {
      return current;
    }
    final Object principal = SecurityUtils.getSubject().getPrincipal();
    return new ClientInfo(principal == null ? null : principal.toString(), null, null);
  }
}
