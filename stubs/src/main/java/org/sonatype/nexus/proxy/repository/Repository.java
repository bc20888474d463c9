/*
 * Stand-in for the host: a repository (see AbstractRepository and its maven2 kinds).
 */
package org.sonatype.nexus.proxy.repository;

import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.storage.local.LocalRepositoryStorage;

public interface Repository
    extends ResourceStore
{
  String getId();

  String getName();

  void setName(String name);

  ContentClass getRepositoryContentClass();

  RepositoryKind getRepositoryKind();

  /**
   * This repository as the given type, or null when it is not one.
   */
  <F> F adaptToFacet(Class<F> facet);

  /**
   * True when both hold the same content class.
   */
  boolean isCompatible(Repository repository);

  LocalRepositoryStorage getLocalStorage();

  RepositoryWritePolicy getWritePolicy();

  void setWritePolicy(RepositoryWritePolicy writePolicy);

  LocalStatus getLocalStatus();

  void setLocalStatus(LocalStatus localStatus);

  boolean isExposed();

  void setExposed(boolean exposed);

  void setBrowseable(boolean browseable);

  void setIndexable(boolean indexable);

  void setSearchable(boolean searchable);
}
