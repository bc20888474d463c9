/*
 * Stand-in for the host: the kind of a repository (which facets it has).
 */
package org.sonatype.nexus.proxy.repository;

public interface RepositoryKind
{
  boolean isFacetAvailable(Class<?> facet);
}
