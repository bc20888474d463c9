/*
 * Stand-in for the host: the URLs of repository content (see bootstrap.HostRepositoryURLBuilder).
 */
package org.sonatype.nexus.rest;

import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryURLBuilder
{
  String getRepositoryContentUrl(Repository repository);
}
