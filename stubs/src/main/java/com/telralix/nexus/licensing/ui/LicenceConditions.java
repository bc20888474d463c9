/*
 * Stand-in for the host: licence conditions, each asking the host's licence check (FeatureValidator)
 * whenever it is evaluated.
 */
package com.telralix.nexus.licensing.ui;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.FeatureValidator;
import org.sonatype.nexus.plugins.ui.contribution.UiContribution;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class LicenceConditions
    implements Conditions
{
  private final FeatureValidator validator;

  @Inject
  public LicenceConditions(final FeatureValidator validator) {
    this.validator = checkNotNull(validator);
  }

  @Override
  public Licensed require(final Feature feature) {
    return new Licensed(validator, checkNotNull(feature));
  }

  public record Licensed(FeatureValidator validator, Feature feature)
      implements UiContribution.Condition
  {
    @Override
    public boolean isSatisfied() {
      try {
        validator.validate(feature);
        return true;
      }
      catch (LicensingException e) {
        return false;
      }
    }
  }
}
