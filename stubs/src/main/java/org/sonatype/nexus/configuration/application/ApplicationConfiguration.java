/*
 * Stand-in for the host: the host's configuration (see org.sonatype.nexus.bootstrap.HostConfiguration).
 */
package org.sonatype.nexus.configuration.application;

import java.io.File;

public interface ApplicationConfiguration
{
  /**
   * The folder where the host and its plug-ins keep their configuration files.
   */
  File getConfigurationDirectory();
}
