/*
 * Stand-in for the host: the content classes of repository types (see DefaultRepositoryTypeRegistry).
 */
package org.sonatype.nexus.proxy.registry;

public interface RepositoryTypeRegistry
{
  /**
   * The content class of the repository type (e.g. "maven2"), or null for an unknown type.
   */
  ContentClass getRepositoryContentClass(Class<?> role, String type);
}
