/*
 * Guice module that installs an assisted-inject factory for StagingValidators.Factory, so the
 * factory interface can be injected without a hand-written implementation.
 */
package com.telralix.nexus.staging.internal;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.telralix.nexus.staging.support.capability.StagingValidators;

import javax.inject.Named;

/**
 * Wires on-the-fly some Guice stuff for staging.
 *
 */
@Named
public class StagingModule
    extends AbstractModule
{
  @Override
  protected void configure() {
    install(new FactoryModuleBuilder().build(StagingValidators.Factory.class));
  }
}
