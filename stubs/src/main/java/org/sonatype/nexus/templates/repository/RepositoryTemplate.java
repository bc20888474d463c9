/*
 * Stand-in for the host: a repository template; its configurable repository and core configuration
 * are the CRepository that create() builds and registers the repository from.
 */
package org.sonatype.nexus.templates.repository;

import java.io.IOException;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.CoreConfiguration;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.ConfigurableRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.templates.Template;

public class RepositoryTemplate
    implements Template
{
  private final String id;

  private final ContentClass contentClass;

  private final CRepository configuration;

  private final NexusConfiguration nexusConfiguration;

  public RepositoryTemplate(final String id, final ContentClass contentClass, final CRepository configuration,
                            final NexusConfiguration nexusConfiguration)
  {
    this.id = id;
    this.contentClass = contentClass;
    this.configuration = configuration;
    this.nexusConfiguration = nexusConfiguration;
  }

  @Override
  public String getId() {
    return id;
  }

  public ContentClass getContentClass() {
    return contentClass;
  }

  public ConfigurableRepository getConfigurableRepository() {
    return configuration;
  }

  public CoreConfiguration getCoreConfiguration() {
    return forWrite -> configuration;
  }

  /**
   * GroupRepository's class name for group templates, HostedRepository's otherwise.
   */
  public String getRepositoryProviderRole() {
    return configuration.getProviderRole();
  }

  /**
   * Registers a repository with the configured settings; ConfigurationException when its id is taken.
   */
  public Repository create() throws ConfigurationException, IOException {
    return nexusConfiguration.createRepository(configuration);
  }
}
