/*
 * Stand-in for the host: its licensing. No licence is installed here, so every licensed feature is
 * refused; no setting changes that.
 */
package org.sonatype.nexus.bootstrap;

import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;
import org.slf4j.LoggerFactory;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.FeatureValidator;

@Named
@Singleton
public class HostLicensing
    implements FeatureValidator, NexusProfessionalFeature
{
  @Override
  public void registerSubFeature(final Feature feature) {
    LoggerFactory.getLogger(HostLicensing.class).debug("Licensed feature registered: {}", feature.getId());
  }

  @Override
  public void validate(final Feature feature) {
    throw new LicensingException("No licence installed: feature '" + feature.getId() + "' is not licensed");
  }
}
