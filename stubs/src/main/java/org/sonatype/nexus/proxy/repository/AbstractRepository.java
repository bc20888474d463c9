/*
 * Stand-in for the host: base of its repositories. The settings live in the repository's CRepository,
 * which the host's repository list saves (see bootstrap.HostRepositories).
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.storage.local.FileLocalRepositoryStorage;

public abstract class AbstractRepository
    implements Repository
{
  private final CRepository configuration;

  private final ContentClass contentClass;

  private final FileLocalRepositoryStorage localStorage;

  protected AbstractRepository(final CRepository configuration, final ContentClass contentClass,
                               final FileLocalRepositoryStorage localStorage)
  {
    this.configuration = configuration;
    this.contentClass = contentClass;
    this.localStorage = localStorage;
  }

  public CRepository getCurrentConfiguration() {
    return configuration;
  }

  @Override
  public String getId() {
    return configuration.getId();
  }

  @Override
  public String getName() {
    return configuration.getName();
  }

  /**
   * Each setter in this stub writes straight into the shared CRepository, so the change shows at
   * once; in the host's AbstractRepository the setters change a working copy of the configuration,
   * which takes effect only when commitChanges is called.
   */
  @Override
  public void setName(final String name) {
    configuration.setName(name);
  }

  @Override
  public ContentClass getRepositoryContentClass() {
    return contentClass;
  }

  @Override
  public RepositoryKind getRepositoryKind() {
    return facet -> facet.isInstance(this);
  }

  @Override
  public <F> F adaptToFacet(final Class<F> facet) {
    return facet.isInstance(this) ? facet.cast(this) : null;
  }

  @Override
  public boolean isCompatible(final Repository repository) {
    return contentClass.isCompatible(repository.getRepositoryContentClass());
  }

  @Override
  public FileLocalRepositoryStorage getLocalStorage() {
    return localStorage;
  }

  @Override
  public RepositoryWritePolicy getWritePolicy() {
    return configuration.getWritePolicy();
  }

  @Override
  public void setWritePolicy(final RepositoryWritePolicy writePolicy) {
    configuration.setWritePolicy(writePolicy);
  }

  @Override
  public LocalStatus getLocalStatus() {
    return configuration.getLocalStatus();
  }

  @Override
  public void setLocalStatus(final LocalStatus localStatus) {
    configuration.setLocalStatus(localStatus);
  }

  @Override
  public boolean isExposed() {
    return configuration.isExposed();
  }

  @Override
  public void setExposed(final boolean exposed) {
    configuration.setExposed(exposed);
  }

  @Override
  public void setBrowseable(final boolean browseable) {
    configuration.setBrowseable(browseable);
  }

  @Override
  public void setIndexable(final boolean indexable) {
    configuration.setIndexable(indexable);
  }

  @Override
  public void setSearchable(final boolean searchable) {
    configuration.setSearchable(searchable);
  }

  @Override
  public String toString() {
    return getId();
  }
}
