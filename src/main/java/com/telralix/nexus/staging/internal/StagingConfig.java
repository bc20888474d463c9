package com.telralix.nexus.staging.internal;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Runtime configuration of Staging components.
 *
 */
public class StagingConfig
{
  private final boolean createChecksums;

  /**
   * The value defaults to true when the property is not configured. It is resolved once, at
   * injection.
   */
  @Inject
  public StagingConfig(
      final @Named("${com.telralix.nexus.staging.internal.StagingConfig.createChecksums:-true}") boolean createChecksums)
  {
    this.createChecksums = createChecksums;
  }

  /**
   * Controls if checksums should be generated.
   */
  public boolean shouldCreateChecksums() {
    return createChecksums;
  }
}
