/*
 * Checks, through the host's lookup, three things the plug-in hands the host. The UI contribution
 * is owned by the plug-in and gated on exactly one licence condition for the staging feature; no
 * licence satisfies that condition, so the contribution stays disabled. The feature reports a
 * fixed id, name and description. The staging loggers stand at INFO after start.
 */
package com.telralix.nexus.staging.internal.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.telralix.nexus.licensing.ui.LicenceConditions;
import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.StagingPlugin;
import com.telralix.nexus.staging.internal.StagingFeature;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.plugins.ui.contribution.UiContribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The parts the plug-in hands the host besides its workflow: UI contribution, licence feature, log levels.
 */
class StagingUiContributorTest
    extends HostTestSupport
{
  @Test
  void contributionIsGatedOnTheStagingFeatureWhichIsNotLicensed() {
    UiContribution contribution = lookup(StagingUiContributor.class).contribute();
    assertSame(lookup(StagingPlugin.class), contribution.owner());
    // The cast comes before the size check, so a first condition of another type fails with a
    // ClassCastException rather than an assertion message.
    LicenceConditions.Licensed condition = (LicenceConditions.Licensed) contribution.conditions().get(0);
    assertEquals(1, contribution.conditions().size());
    assertEquals(StagingFeature.class, condition.feature().getClass());
    assertFalse(condition.isSatisfied());
    assertFalse(contribution.isEnabled());
  }

  @Test
  void featureAnswersItsIdNameAndDescription() {
    StagingFeature feature = lookup(StagingFeature.class);
    assertEquals("staging", feature.getId());
    assertEquals("Staging", feature.getName());
    assertEquals("Staging Plugin", feature.getDescription());
  }

  @Test
  void startSetsTheStagingLoggersToTheDefaultLevel() {
    for (String name : new String[]{"com.telralix.nexus.staging", "com.telralix.nexus.staging.internal.rules",
        "com.telralix.nexus.staging.internal.task"}) {
      // The logger name is the assertion message, so a failure tells which of the three loggers
      // has another level.
      assertEquals(Level.INFO, Logger.getLogger(name).getLevel(), name);
    }
  }
}
