/*
 * Stand-in for the host: the registered repositories (see bootstrap.HostRepositories).
 */
package org.sonatype.nexus.proxy.registry;

import java.util.List;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryRegistry
{
  /**
   * All repositories, in the order they were registered.
   */
  List<Repository> getRepositories();

  Repository getRepository(String repositoryId) throws NoSuchRepositoryException;

  /**
   * The repository as the given type; NoSuchRepositoryException also when it is not one.
   */
  <T> T getRepositoryWithFacet(String repositoryId, Class<T> facet) throws NoSuchRepositoryException;

  boolean repositoryIdExists(String repositoryId);

  List<GroupRepository> getGroupsOfRepository(Repository repository);
}
