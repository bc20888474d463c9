/*
 * Stand-in for the host: the identity a plug-in registers with the host when it is loaded.
 */
package org.sonatype.nexus.plugin;

import org.slf4j.LoggerFactory;

public class PluginIdentity
{
  private final String coordinates;

  public PluginIdentity(final String groupId, final String artifactId) throws Exception {
    this.coordinates = groupId + ":" + artifactId;
    LoggerFactory.getLogger(PluginIdentity.class).info("Plug-in loaded: {}", coordinates);
  }

  @Override
  public String toString() {
    return coordinates;
  }
}
