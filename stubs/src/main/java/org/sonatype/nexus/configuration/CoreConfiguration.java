/*
 * Stand-in for the host: the configuration model behind a template (a CRepository for repository
 * templates).
 */
package org.sonatype.nexus.configuration;

public interface CoreConfiguration
{
  /**
   * The model; changes made to it (forWrite) are used when the template creates its repository.
   */
  Object getConfiguration(boolean forWrite);
}
