/*
 * Stand-in for the host: the base of its REST resources that work on repositories (registry,
 * repository references, configuration errors answered with 400).
 */
package org.sonatype.nexus.rest;

import javax.inject.Inject;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

public abstract class AbstractNexusPlexusResource
    extends AbstractPlexusResource
{
  @Inject
  private RepositoryRegistry repositoryRegistry;

  protected RepositoryRegistry getRepositoryRegistry() {
    return repositoryRegistry;
  }

  protected Reference createRepositoryReference(final Request request, final String repositoryId) {
    return createReference(getContextRoot(request), "service/local/repositories/" + repositoryId).getTargetRef();
  }

  /**
   * Always throws: 400 with the validation's message.
   */
  protected void handleConfigurationException(final InvalidConfigurationException e)
      throws PlexusResourceException
  {
    getLogger().debug("Configuration error", e);
    throw new PlexusResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage(), e);
  }
}
