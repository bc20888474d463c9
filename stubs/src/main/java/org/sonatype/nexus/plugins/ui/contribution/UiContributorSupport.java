/*
 * Stand-in for the host: base of a plug-in's UI contributor; the host asks it for its contribution.
 */
package org.sonatype.nexus.plugins.ui.contribution;

import org.sonatype.nexus.plugin.PluginIdentity;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class UiContributorSupport
{
  private final PluginIdentity owner;

  protected UiContributorSupport(final PluginIdentity owner) {
    this.owner = checkNotNull(owner);
  }

  public UiContribution contribute() {
    final UiContributionBuilder builder = new UiContributionBuilder(owner);
    customize(builder);
    return builder.build();
  }

  protected abstract void customize(UiContributionBuilder builder);
}
