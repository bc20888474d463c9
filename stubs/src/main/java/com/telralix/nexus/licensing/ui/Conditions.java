/*
 * Stand-in for the host: the licence conditions of UI contributions (see LicenceConditions).
 */
package com.telralix.nexus.licensing.ui;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.plugins.ui.contribution.UiContribution;

public interface Conditions
{
  /**
   * A condition satisfied while the installed licence covers the feature.
   */
  UiContribution.Condition require(Feature feature);
}
