/*
 * Stand-in for the host: its built-in repository templates, default_hosted_release (hosted maven2,
 * write once) and default_group (maven2 group).
 */
package org.sonatype.nexus.templates;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.registry.RepositoryTypeRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;

/**
 * Knows only two template ids and builds a new RepositoryTemplate on each call, so any other id
 * throws NoSuchTemplateIdException; the host's manager instead gathers its templates from its
 * registered template providers.
 */
@Named
@Singleton
public class DefaultTemplateManager
    implements TemplateManager
{
  public static final String HOSTED_RELEASE = "default_hosted_release";

  public static final String GROUP = "default_group";

  private final NexusConfiguration nexusConfiguration;

  private final RepositoryTypeRegistry repositoryTypeRegistry;

  @Inject
  public DefaultTemplateManager(final NexusConfiguration nexusConfiguration,
                                final RepositoryTypeRegistry repositoryTypeRegistry)
  {
    this.nexusConfiguration = nexusConfiguration;
    this.repositoryTypeRegistry = repositoryTypeRegistry;
  }

  @Override
  public Template getTemplate(final Class<?> type, final String id) throws NoSuchTemplateIdException {
    final CRepository defaults = new CRepository();
    defaults.setContentClass("maven2");
    if (HOSTED_RELEASE.equals(id)) {
      defaults.setProviderRole(HostedRepository.class.getName());
      defaults.setWritePolicy(RepositoryWritePolicy.ALLOW_WRITE_ONCE);
    }
    else if (GROUP.equals(id)) {
      defaults.setProviderRole(GroupRepository.class.getName());
      defaults.setWritePolicy(RepositoryWritePolicy.READ_ONLY);
    }
    else {
      throw new NoSuchTemplateIdException("Template with ID='" + id + "' not found");
    }
    final Template template = new RepositoryTemplate(id,
        repositoryTypeRegistry.getRepositoryContentClass(Repository.class, defaults.getContentClass()), defaults,
        nexusConfiguration);
    if (!type.isInstance(template)) {
      throw new NoSuchTemplateIdException("Template with ID='" + id + "' is not a " + type.getSimpleName());
    }
    return template;
  }
}
