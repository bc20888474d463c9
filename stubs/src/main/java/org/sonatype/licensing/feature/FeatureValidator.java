/*
 * Stand-in for the host: the licence check of a feature (see org.sonatype.nexus.bootstrap.HostLicensing).
 */
package org.sonatype.licensing.feature;

import org.sonatype.licensing.LicensingException;

public interface FeatureValidator
{
  /**
   * @throws LicensingException when the installed licence does not cover the feature.
   */
  void validate(Feature feature) throws LicensingException;
}
