/*
 * Stand-in for the host: the repository types it knows; only maven2.
 */
package org.sonatype.nexus.proxy.registry;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.maven.Maven2ContentClass;

@Named
@Singleton
public class DefaultRepositoryTypeRegistry
    implements RepositoryTypeRegistry
{
  private final ContentClass maven2 = new Maven2ContentClass();

  @Override
  public ContentClass getRepositoryContentClass(final Class<?> role, final String type) {
    return maven2.getId().equals(type) ? maven2 : null;
  }
}
