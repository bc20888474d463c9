/*
 * Stand-in for the host: its configuration, kept in the work folder.
 */
package org.sonatype.nexus.bootstrap;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationConfiguration;

@Named
@Singleton
public class HostConfiguration
    implements ApplicationConfiguration
{
  private final File work;

  @Inject
  public HostConfiguration(@Named("${host.work}") final File work) {
    this.work = work;
  }

  @Override
  public File getConfigurationDirectory() {
    return new File(work, "conf");
  }
}
