/*
 * Stand-in for the host: a repository holding its own items (see maven.M2HostedRepository).
 */
package org.sonatype.nexus.proxy.repository;

public interface HostedRepository
    extends Repository
{
}
