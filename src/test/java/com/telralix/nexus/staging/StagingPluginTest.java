/*
 * Checks that the host started by HostTestSupport exposes the plug-in's identity component, and
 * that its text form is the group id and artifact id joined by a colon.
 */
package com.telralix.nexus.staging;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.plugin.PluginIdentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StagingPluginTest
    extends HostTestSupport
{
  @Test
  void hostLoadsThePlugin() {
    PluginIdentity plugin = lookup(PluginIdentity.class);
    assertEquals(StagingPlugin.class, plugin.getClass());
    assertEquals(StagingPlugin.GROUP_ID + ":" + StagingPlugin.ARTIFACT_ID, plugin.toString());
  }
}
