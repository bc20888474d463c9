package com.telralix.nexus.staging.rest.profile;

import com.telralix.nexus.staging.persist.model.CProfile;

import org.sonatype.configuration.validation.ValidationResponse;

/**
 * A further check of a profile sent to the profile resource; every bound validator runs after the
 * built-in checks.
 */
public interface ProfileValidator
{
  /**
   * The findings; any error refuses the profile.
   */
  ValidationResponse validateProfile(CProfile profile);
}
