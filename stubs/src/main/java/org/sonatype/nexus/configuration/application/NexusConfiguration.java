/*
 * Stand-in for the host: the host's repository configuration (see bootstrap.HostRepositories).
 */
package org.sonatype.nexus.configuration.application;

import java.io.File;
import java.io.IOException;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;

public interface NexusConfiguration
{
  /**
   * Saves the repositories (their current settings and members) and the targets.
   */
  void saveConfiguration() throws IOException;

  /**
   * Creates and registers a repository (not saved until saveConfiguration); ConfigurationException
   * when the id is missing or taken or the content class unknown.
   */
  Repository createRepository(CRepository repository) throws ConfigurationException, IOException;

  /**
   * Unregisters the repository, removes it from the groups, deletes its storage if asked, and saves.
   */
  void deleteRepository(String repositoryId, boolean deleteStorage) throws NoSuchRepositoryException, IOException;

  /**
   * The host's folder for temporary files (created).
   */
  File getTemporaryDirectory();
}
