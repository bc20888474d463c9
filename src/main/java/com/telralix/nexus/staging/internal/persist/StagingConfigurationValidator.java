package com.telralix.nexus.staging.internal.persist;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.Configuration;

import java.util.List;

import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;

/**
 * Checks the staging configuration: the whole model on load, and profiles and the profile order
 * before they are saved.
 */
public interface StagingConfigurationValidator
{
  ValidationResponse validateModel(ValidationRequest<Configuration> request);

  /**
   * With update false the profile is new: its id and name must not be in ctx yet.
   */
  ValidationResponse validateProfile(StagingValidationContext ctx, CProfile profile, boolean update);

  ValidationResponse validateProfileOrder(StagingValidationContext ctx, List<String> profileOrder);
}
