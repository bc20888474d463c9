/*
 * Registers the plugin's identity as an eagerly created singleton, handing the group and artifact
 * coordinates declared here to the PluginIdentity superclass.
 */
package com.telralix.nexus.staging;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Plugin identity component.
 *
 */
@Named
@EagerSingleton
public class StagingPlugin
    extends PluginIdentity
{
  /**
   * ID_PREFIX is not passed to the superclass; only GROUP_ID and ARTIFACT_ID are.
   */
  @NonNls
  public static final String ID_PREFIX = "staging";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-staging-plugin";

  @Inject
  public StagingPlugin()
      throws Exception
  {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
