/*
 * Stand-in for the host: builds a plug-in's UI contribution.
 */
package org.sonatype.nexus.plugins.ui.contribution;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.plugin.PluginIdentity;

import static com.google.common.base.Preconditions.checkNotNull;

public class UiContributionBuilder
{
  private final PluginIdentity owner;

  private final List<UiContribution.Condition> conditions = new ArrayList<>();

  public UiContributionBuilder(final PluginIdentity owner) {
    this.owner = checkNotNull(owner);
  }

  public UiContributionBuilder withCondition(final UiContribution.Condition condition) {
    conditions.add(checkNotNull(condition));
    return this;
  }

  public UiContribution build() {
    return new UiContribution(owner, List.copyOf(conditions));
  }
}
