/*
 * Stand-in for the host: the repository targets (see bootstrap.HostRepositories).
 */
package org.sonatype.nexus.proxy.targets;

import java.io.IOException;
import java.util.Set;

import org.sonatype.nexus.proxy.registry.ContentClass;

public interface TargetRegistry
{
  /**
   * Null when there is no target of that id.
   */
  Target getRepositoryTarget(String id);

  /**
   * Adds (or replaces) a target and saves the host's configuration.
   */
  void addRepositoryTarget(Target target) throws IOException;

  /**
   * The targets of the content class matching the path.
   */
  Set<Target> getTargetsForContentClassPath(ContentClass contentClass, String path);
}
