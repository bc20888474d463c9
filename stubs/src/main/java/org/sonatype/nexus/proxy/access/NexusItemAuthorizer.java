/*
 * Stand-in for the host: permission checks of the current user (see DefaultNexusItemAuthorizer).
 */
package org.sonatype.nexus.proxy.access;

public interface NexusItemAuthorizer
{
  boolean authorizePermission(String permission);
}
