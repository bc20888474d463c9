/*
 * Contributes the staging plugin's user interface and makes that contribution conditional on the
 * licence holding the staging feature. The injector supplies the plugin, the licence conditions
 * and the feature, and customize then attaches the one condition built from them to the
 * contribution builder.
 */
package com.telralix.nexus.staging.internal.ui;

import com.telralix.nexus.licensing.ui.Conditions;
import com.telralix.nexus.staging.StagingPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.nexus.plugins.ui.contribution.UiContributionBuilder;
import org.sonatype.nexus.plugins.ui.contribution.UiContributorSupport;

/**
 * Staging UI contributions.
 */
@Named
@Singleton
public class StagingUiContributor
    extends UiContributorSupport
{
  private final Conditions licenceConditions;

  private final Feature feature;

  /**
   * The "staging" qualifier picks which licensed feature gates every contribution made by this
   * plugin.
   */
  @Inject
  public StagingUiContributor(final StagingPlugin owner,
                              final Conditions licenceConditions,
                              @Named("staging") final Feature feature)
  {
    super(owner);
    this.licenceConditions = licenceConditions;
    this.feature = feature;
  }

  @Override
  protected void customize(final UiContributionBuilder contributions) {
   // The condition built by require(feature) is set on the builder as a whole rather than on
   // single parts.
   contributions.withCondition(licenceConditions.require(feature));
  }
}
