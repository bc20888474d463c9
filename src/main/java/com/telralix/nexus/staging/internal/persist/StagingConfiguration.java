/*
 * Declares access to the staging Configuration model. Deprecated profile, profile-order and
 * rule-set CRUD methods sit alongside generic callbacks that hand the whole Configuration to a
 * ConfigurationFunction: apply for changes and browse for reads.
 */
package com.telralix.nexus.staging.internal.persist;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.persist.model.Configuration;

import java.util.List;

import org.sonatype.configuration.validation.InvalidConfigurationException;

public interface StagingConfiguration
{
  /**
   * Callback that receives the current Configuration and returns any result; apply and browse may
   * not throw checked exceptions, while applyx and browsex pass the function's Exception on to the
   * caller.
   */
  interface ConfigurationFunction<T>
  {
    T apply(Configuration configuration) throws Exception;
  }

  /**
   * The per-item methods below expose profiles and rule sets one at a time, while the
   * function-based methods at the end give access to the whole model.
   */
  @Deprecated
  boolean isAutoStagingEnabled();

  @Deprecated
  List<String> listProfileOrder();

  @Deprecated
  void setProfileOrder(List<String> profileIds) throws InvalidConfigurationException;

  @Deprecated
  List<CProfile> listProfiles();

  @Deprecated
  void createProfile(CProfile profile) throws InvalidConfigurationException;

  @Deprecated
  CProfile readProfile(String profileId);

  @Deprecated
  void updateProfile(CProfile profile) throws InvalidConfigurationException;

  @Deprecated
  void deleteProfile(String profileId);

  @Deprecated
  void createRuleSet(CStagingRuleSet ruleSet);

  @Deprecated
  CStagingRuleSet readRuleSet(String name);

  @Deprecated
  void updateRuleSet(CStagingRuleSet ruleSet);

  @Deprecated
  void deleteRuleSet(String id);

  @Deprecated
  List<CStagingRuleSet> listRuleSets();

  /**
   * This method provide access to configuration for update purposes.
   */
  <T> T apply(ConfigurationFunction<T> function);

  <T> T applyx(ConfigurationFunction<T> function) throws Exception;

  /**
   * This method provide access to configuration for read purposes.
   */
  <T> T browse(ConfigurationFunction<T> function);

  <T> T browsex(ConfigurationFunction<T> function) throws Exception;
}
