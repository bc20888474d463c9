/*
 * Builds 1.1.1 model objects from their 1.1.0 counterparts by copying each field through getters
 * and setters, always into new target objects. upgradeConfiguration is the entry point. It sets
 * the new model version, upgrades profiles, rule sets and staging repositories through the
 * per-type methods, and copies repository activities inline, keeping the source order. Every list
 * is rebuilt, so the result shares no list with the source. The Date values of staging
 * repositories, however, pass through as the same objects.
 */
package com.telralix.nexus.staging.persist.model.v1_1_1.upgrade;

import com.telralix.nexus.staging.persist.model.v1_1_1.CCondition;
import com.telralix.nexus.staging.persist.model.v1_1_1.CProfile;
import com.telralix.nexus.staging.persist.model.v1_1_1.CRepositoryActivity;
import com.telralix.nexus.staging.persist.model.v1_1_1.CRuleProperty;
import com.telralix.nexus.staging.persist.model.v1_1_1.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_1_1.CStagingRule;
import com.telralix.nexus.staging.persist.model.v1_1_1.CStagingRuleSet;
import com.telralix.nexus.staging.persist.model.v1_1_1.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrades the v1_1_0 staging model to v1_1_1, field by field. Model 1.1.1 adds the profiles'
 * staging repository id sequence, which starts at its default.
 */
public class BasicVersionUpgrade
{
  /**
   * Makes a new condition carrying the same type and value Strings. It is also the per-element
   * step of upgradeConditions.
   */
  public CCondition upgradeCCondition(final com.telralix.nexus.staging.persist.model.v1_1_0.CCondition source) {
    CCondition result = new CCondition();
    result.setType(source.getType());
    result.setValue(source.getValue());
    return result;
  }

  /**
   * Maps each source condition through upgradeCCondition into a fresh list, in the same order. For
   * example, two source conditions become a new two-element list, and an empty source gives an
   * empty list.
   */
  private List<CCondition> upgradeConditions(final List<com.telralix.nexus.staging.persist.model.v1_1_0.CCondition> sources) {
    List<CCondition> result = new ArrayList<CCondition>();
    for (com.telralix.nexus.staging.persist.model.v1_1_0.CCondition item : sources) {
      result.add(upgradeCCondition(item));
    }
    return result;
  }

  /**
   * Copies every profile field. The String lists are wrapped in new ArrayLists, so later edits to
   * either profile's lists do not reach the other. The repository id sequence is not set, so it
   * stays at CProfile's initial 999.
   */
  public CProfile upgradeCProfile(final com.telralix.nexus.staging.persist.model.v1_1_0.CProfile source) {
    CProfile result = new CProfile();
    result.setId(source.getId());
    result.setName(source.getName());
    result.setRepositoryTargetId(source.getRepositoryTargetId());
    result.setRepositoryTemplateId(source.getRepositoryTemplateId());
    result.setRepositoryType(source.getRepositoryType());
    result.setTargetGroups(new ArrayList<String>(source.getTargetGroups()));
    result.setFinishNotifyRoles(new ArrayList<String>(source.getFinishNotifyRoles()));
    result.setPromotionNotifyRoles(new ArrayList<String>(source.getPromotionNotifyRoles()));
    result.setDropNotifyRoles(new ArrayList<String>(source.getDropNotifyRoles()));
    result.setFinishNotifyEmails(source.getFinishNotifyEmails());
    result.setPromotionNotifyEmails(source.getPromotionNotifyEmails());
    result.setDropNotifyEmails(source.getDropNotifyEmails());
    // Conditions are mutable objects, so they are rebuilt through upgradeConditions rather than
    // copied as a list.
    result.setConditions(upgradeConditions(source.getConditions()));
    result.setCloseRuleSets(new ArrayList<String>(source.getCloseRuleSets()));
    result.setPromoteRuleSets(new ArrayList<String>(source.getPromoteRuleSets()));
    result.setPromoteTargetRepository(source.getPromoteTargetRepository());
    result.setMode(source.getMode());
    result.setFinishNotifyCreator(source.isFinishNotifyCreator());
    result.setPromotionNotifyCreator(source.isPromotionNotifyCreator());
    result.setDropNotifyCreator(source.isDropNotifyCreator());
    result.setAutoStagingDisabled(source.isAutoStagingDisabled());
    result.setRepositoriesSearchable(source.isRepositoriesSearchable());
    return result;
  }

  /**
   * Copies a staging repository field by field and rebuilds both condition lists. The created and
   * updated Date objects are passed over unchanged, so the 1.1.0 and 1.1.1 objects share them.
   */
  public CStageRepository upgradeCStageRepository(final com.telralix.nexus.staging.persist.model.v1_1_0.CStageRepository source) {
    CStageRepository result = new CStageRepository();
    result.setId(source.getId());
    result.setProfileId(source.getProfileId());
    result.setState(source.getState());
    result.setDescription(source.getDescription());
    result.setParentId(source.getParentId());
    result.setCreated(source.getCreated());
    result.setUpdated(source.getUpdated());
    result.setExplicitlyCreated(source.isExplicitlyCreated());
    result.setConditions(upgradeConditions(source.getConditions()));
    result.setUserConditions(upgradeConditions(source.getUserConditions()));
    return result;
  }

  public CStagingRuleSet upgradeCStagingRuleSet(final com.telralix.nexus.staging.persist.model.v1_1_0.CStagingRuleSet source) {
    CStagingRuleSet result = new CStagingRuleSet();
    result.setId(source.getId());
    result.setName(source.getName());
    result.setDescription(source.getDescription());
    // Each rule and its properties are rebuilt by hand and appended through the target's lazily
    // created getRules() and getProperties() lists, which keeps their order.
    for (com.telralix.nexus.staging.persist.model.v1_1_0.CStagingRule item : source.getRules()) {
      CStagingRule rule = new CStagingRule();
      rule.setName(item.getName());
      rule.setType(item.getType());
      rule.setEnabled(item.isEnabled());
      for (com.telralix.nexus.staging.persist.model.v1_1_0.CRuleProperty property : item.getProperties()) {
        CRuleProperty ruleProperty = new CRuleProperty();
        ruleProperty.setKey(property.getKey());
        ruleProperty.setValue(property.getValue());
        rule.getProperties().add(ruleProperty);
      }
      result.getRules().add(rule);
    }
    return result;
  }

  public Configuration upgradeConfiguration(final com.telralix.nexus.staging.persist.model.v1_1_0.Configuration source) {
    Configuration result = new Configuration();
    // The version comes from the 1.1.1 Configuration's constant, not from the source.
    result.setVersion(Configuration.MODEL_VERSION);
    result.setAutoStagingEnabled(source.isAutoStagingEnabled());
    for (com.telralix.nexus.staging.persist.model.v1_1_0.CProfile item : source.getProfiles()) {
      result.addProfile(upgradeCProfile(item));
    }
    // The profile order is copied into a list of its own, separate from the source's.
    result.setProfileOrder(new ArrayList<String>(source.getProfileOrder()));
    for (com.telralix.nexus.staging.persist.model.v1_1_0.CStagingRuleSet item : source.getRuleSets()) {
      result.addRuleSet(upgradeCStagingRuleSet(item));
    }
    for (com.telralix.nexus.staging.persist.model.v1_1_0.CStageRepository item : source.getRepositories()) {
      result.addRepository(upgradeCStageRepository(item));
    }
    // An activity carries only a repository id, so each one is copied inline into a new 1.1.1
    // activity.
    for (com.telralix.nexus.staging.persist.model.v1_1_0.CRepositoryActivity item : source.getRepositoryActivities()) {
      CRepositoryActivity activity = new CRepositoryActivity();
      activity.setRepositoryId(item.getRepositoryId());
      result.addRepositoryActivity(activity);
    }
    return result;
  }
}
