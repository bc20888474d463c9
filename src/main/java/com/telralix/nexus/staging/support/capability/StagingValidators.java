/*
 * Singleton entry point for staging capability validators. It delegates to an assisted-injection
 * factory that takes the capability type and property key per call, while the validator's other
 * dependencies are injected.
 */
package com.telralix.nexus.staging.support.capability;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Validator;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Staging feature validators.
 * 
 */
@Named
@Singleton
public class StagingValidators
{

  private final Factory factory;

  @Inject
  public StagingValidators(final Factory factory) {
    this.factory = checkNotNull(factory, "factory");
  }

  public Validator profileExists(final CapabilityType type, final String propertyKey) {
    // Each call creates a new validator for the given type and key.
    return factory.profileExists(type, propertyKey);
  }

  public interface Factory
  {
    ProfileExistsValidator profileExists(CapabilityType type, String parameterKey);
  }
}
