/*
 * Serves staging rule sets: create, read, update, delete and list are passed straight to
 * StagingConfiguration, while the available rule types come from StagingRuleFactory. The manager
 * holds no state of its own beyond these two collaborators.
 */
package com.telralix.nexus.staging.internal;

import com.telralix.nexus.staging.StagingRuleSetManager;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.RuleType;
import com.telralix.nexus.staging.rule.StagingRuleFactory;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link StagingRuleSetManager} implementation.
 *
 */
@Named
@Singleton
public class DefaultStagingRuleSetManager
    extends ComponentSupport
    implements StagingRuleSetManager
{
  private final StagingConfiguration stagingConfiguration;

  private final StagingRuleFactory stagingRuleFactory;

  @Inject
  public DefaultStagingRuleSetManager(final StagingConfiguration stagingConfiguration,
                                      final StagingRuleFactory stagingRuleFactory)
  {
    this.stagingConfiguration = checkNotNull(stagingConfiguration);
    this.stagingRuleFactory = checkNotNull(stagingRuleFactory);
  }

  @Override
  public CStagingRuleSet createRuleSet(final CStagingRuleSet ruleSet) {
    stagingConfiguration.createRuleSet(ruleSet);
    // Returns the argument itself rather than a stored copy, so any changes StagingConfiguration
    // makes to its own copy are not reflected here; updateRuleSet returns the same way.
    return ruleSet;
  }

  @Override
  public void deleteRuleSet(final String id) {
    stagingConfiguration.deleteRuleSet(id);
  }

  @Override
  public List<CStagingRuleSet> listRuleSets() {
    return stagingConfiguration.listRuleSets();
  }

  @Override
  public Collection<RuleType> listRuleTypes() {
    // Rule types come from the factory, not from the stored configuration, so they do not depend
    // on which rule sets exist.
    return stagingRuleFactory.getSupportedRuleTypes();
  }

  @Override
  public CStagingRuleSet readRuleSet(final String id) {
    return stagingConfiguration.readRuleSet(id);
  }

  @Override
  public CStagingRuleSet updateRuleSet(final CStagingRuleSet ruleSet) {
    stagingConfiguration.updateRuleSet(ruleSet);
    return ruleSet;
  }
}
