/*
 * Stand-in for the host: what a plug-in contributes to the UI, and the conditions under which the
 * UI shows it (all must be satisfied).
 */
package org.sonatype.nexus.plugins.ui.contribution;

import java.util.List;

import org.sonatype.nexus.plugin.PluginIdentity;

public record UiContribution(PluginIdentity owner, List<Condition> conditions)
{
  public boolean isEnabled() {
    return conditions.stream().allMatch(Condition::isSatisfied);
  }

  public interface Condition
  {
    boolean isSatisfied();
  }
}
