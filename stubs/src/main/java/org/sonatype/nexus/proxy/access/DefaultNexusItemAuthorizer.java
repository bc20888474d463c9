/*
 * Stand-in for the host: permission checks of the current user, asked of the Shiro subject.
 */
package org.sonatype.nexus.proxy.access;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;

@Named
@Singleton
public class DefaultNexusItemAuthorizer
    implements NexusItemAuthorizer
{
  @Override
  public boolean authorizePermission(final String permission) {
    return SecurityUtils.getSubject().isPermitted(permission);
  }
}
