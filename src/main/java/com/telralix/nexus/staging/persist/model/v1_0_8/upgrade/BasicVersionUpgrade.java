/*
 * Builds a new v1_0_8 object graph from a v1_0_7 one. upgradeConfiguration is the entry point: it
 * upgrades each profile, including the repositories inside it, and each rule set, and copies the
 * profile order. Every object in the result is newly built; no v1_0_7 object is reused. Two values
 * are set by the upgrade itself rather than copied: auto-staging is switched on for the
 * configuration, and no profile has it disabled.
 */
package com.telralix.nexus.staging.persist.model.v1_0_8.upgrade;

import com.telralix.nexus.staging.persist.model.v1_0_8.CCondition;
import com.telralix.nexus.staging.persist.model.v1_0_8.CProfile;
import com.telralix.nexus.staging.persist.model.v1_0_8.CRuleProperty;
import com.telralix.nexus.staging.persist.model.v1_0_8.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRule;
import com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRuleSet;
import com.telralix.nexus.staging.persist.model.v1_0_8.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrades the v1_0_7 staging model (generated from src/main/mdo/staging.mdo) to v1_0_8, field by
 * field. Model 1.0.8 adds auto-staging: on for the configuration, not disabled for any profile.
 */
public class BasicVersionUpgrade
{
  /**
   * Copies type and value into a new v1_0_8 condition.
   */
  public CCondition upgradeCCondition(final com.telralix.nexus.staging.persist.model.v1_0_7.CCondition source) {
    CCondition result = new CCondition();
    result.setType(source.getType());
    result.setValue(source.getValue());
    return result;
  }

  /**
   * Keeps the source order and returns a new list. The source list must not be null, because the
   * for-each would throw NullPointerException.
   */
  private List<CCondition> upgradeConditions(final List<com.telralix.nexus.staging.persist.model.v1_0_7.CCondition> sources) {
    List<CCondition> result = new ArrayList<CCondition>();
    for (com.telralix.nexus.staging.persist.model.v1_0_7.CCondition item : sources) {
      result.add(upgradeCCondition(item));
    }
    return result;
  }

  /**
   * Copies the scalar fields directly and rebuilds both condition lists through upgradeConditions,
   * so the result holds new condition objects.
   */
  public CStageRepository upgradeCStageRepository(final com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository source) {
    CStageRepository result = new CStageRepository();
    result.setId(source.getId());
    result.setDescription(source.getDescription());
    result.setParentId(source.getParentId());
    result.setCreated(source.getCreated());
    result.setClosed(source.getClosed());
    result.setExplicitlyCreated(source.isExplicitlyCreated());
    result.setConditions(upgradeConditions(source.getConditions()));
    result.setUserConditions(upgradeConditions(source.getUserConditions()));
    return result;
  }

  /**
   * Keeps the source order and returns a new list; the source list must not be null.
   */
  private List<CStageRepository> upgradeRepositories(final List<com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository> sources) {
    List<CStageRepository> result = new ArrayList<CStageRepository>();
    for (com.telralix.nexus.staging.persist.model.v1_0_7.CStageRepository item : sources) {
      result.add(upgradeCStageRepository(item));
    }
    return result;
  }

  /**
   * Each list of strings is wrapped in a new ArrayList, so the upgraded profile owns its lists
   * while the String elements are shared. The three repository lists are rebuilt through
   * upgradeRepositories.
   */
  public CProfile upgradeCProfile(final com.telralix.nexus.staging.persist.model.v1_0_7.CProfile source) {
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
    result.setConditions(upgradeConditions(source.getConditions()));
    result.setCloseRuleSets(new ArrayList<String>(source.getCloseRuleSets()));
    result.setPromoteRuleSets(new ArrayList<String>(source.getPromoteRuleSets()));
    result.setPromoteTargetRepository(source.getPromoteTargetRepository());
    result.setMode(source.getMode());
    result.setFinishNotifyCreator(source.isFinishNotifyCreator());
    result.setPromotionNotifyCreator(source.isPromotionNotifyCreator());
    result.setDropNotifyCreator(source.isDropNotifyCreator());
    // Not copied from the source: every upgraded profile starts with auto-staging not disabled.
    result.setAutoStagingDisabled(false);
    result.setRepositoriesSearchable(source.isRepositoriesSearchable());
    result.setStagingRepositories(upgradeRepositories(source.getStagingRepositories()));
    result.setStagedRepositories(upgradeRepositories(source.getStagedRepositories()));
    result.setGroupedRepositories(upgradeRepositories(source.getGroupedRepositories()));
    return result;
  }

  /**
   * Rules and their properties are rebuilt one by one, in source order, and attached through
   * addRule and addProperty rather than set as lists.
   */
  public CStagingRuleSet upgradeCStagingRuleSet(final com.telralix.nexus.staging.persist.model.v1_0_7.CStagingRuleSet source) {
    CStagingRuleSet result = new CStagingRuleSet();
    result.setId(source.getId());
    result.setName(source.getName());
    result.setDescription(source.getDescription());
    for (com.telralix.nexus.staging.persist.model.v1_0_7.CStagingRule item : source.getRules()) {
      CStagingRule rule = new CStagingRule();
      rule.setName(item.getName());
      rule.setType(item.getType());
      rule.setEnabled(item.isEnabled());
      for (com.telralix.nexus.staging.persist.model.v1_0_7.CRuleProperty property : item.getProperties()) {
        CRuleProperty ruleProperty = new CRuleProperty();
        ruleProperty.setKey(property.getKey());
        ruleProperty.setValue(property.getValue());
        rule.addProperty(ruleProperty);
      }
      result.addRule(rule);
    }
    return result;
  }

  public Configuration upgradeConfiguration(final com.telralix.nexus.staging.persist.model.v1_0_7.Configuration source) {
    Configuration result = new Configuration();
    // The version is fixed here rather than read from the source.
    result.setVersion("1.0.8");
    // Every upgraded configuration gets auto-staging switched on, whatever the source held.
    result.setAutoStagingEnabled(true);
    // Profiles are added in the source's order; profileOrder is copied separately as a new list of
    // ids.
    for (com.telralix.nexus.staging.persist.model.v1_0_7.CProfile item : source.getProfiles()) {
      result.addProfile(upgradeCProfile(item));
    }
    result.setProfileOrder(new ArrayList<String>(source.getProfileOrder()));
    for (com.telralix.nexus.staging.persist.model.v1_0_7.CStagingRuleSet item : source.getRuleSets()) {
      result.addRuleSet(upgradeCStagingRuleSet(item));
    }
    return result;
  }
}
