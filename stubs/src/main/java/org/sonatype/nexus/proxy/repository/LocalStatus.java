/*
 * Stand-in for the host: whether a repository is in service.
 */
package org.sonatype.nexus.proxy.repository;

public enum LocalStatus
{
  IN_SERVICE, OUT_OF_SERVICE
}
