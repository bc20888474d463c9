/*
 * Converts a version 1.0.8 staging configuration tree into the version 1.1.0 model by walking it
 * top-down, with upgradeConfiguration calling the profile and rule-set converters, which in turn
 * call the condition, rule and property converters. Each model type has a pair of methods: the
 * one-argument form creates an empty target and delegates to the two-argument form, which
 * overwrites the given target's fields from the source and returns it. Every two-argument form
 * returns null for a null source and leaves the passed target unchanged. The class holds no
 * fields, so separate upgrade calls share no state.
 */
package com.telralix.nexus.staging.persist.model.v1_1_0.upgrade;

import com.telralix.nexus.staging.persist.model.v1_1_0.CCondition;
import com.telralix.nexus.staging.persist.model.v1_1_0.CProfile;
import com.telralix.nexus.staging.persist.model.v1_1_0.CRuleProperty;
import com.telralix.nexus.staging.persist.model.v1_1_0.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_1_0.CStagingRule;
import com.telralix.nexus.staging.persist.model.v1_1_0.CStagingRuleSet;
import com.telralix.nexus.staging.persist.model.v1_1_0.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless: every method reads only its arguments, so one instance can be reused for any number
 * of upgrades.
 */
public class BasicVersionUpgrade
    implements VersionUpgrade
{

  public CCondition upgradeCCondition( com.telralix.nexus.staging.persist.model.v1_0_8.CCondition source )
  {
    // Passing a new target means every field not set by the two-argument form keeps the v1_1_0
    // constructor default.
    return upgradeCCondition( source, new CCondition() );
  }

  public CCondition upgradeCCondition( com.telralix.nexus.staging.persist.model.v1_0_8.CCondition source,
                                       CCondition result )
  {
    // A null source yields null rather than the target, so a caller passing its own target must
    // check the return value instead of assuming the target was filled.
    if ( source == null )
    {
      return null;
    }

    result.setType( source.getType() );
    result.setValue( source.getValue() );

    return result;
  }

  public CProfile upgradeCProfile( com.telralix.nexus.staging.persist.model.v1_0_8.CProfile source )
  {
    return upgradeCProfile( source, new CProfile() );
  }

  public CProfile upgradeCProfile( com.telralix.nexus.staging.persist.model.v1_0_8.CProfile source, CProfile result )
  {
    if ( source == null )
    {
      return null;
    }

    // Scalar fields are copied straight across with no renaming or conversion, since both versions
    // use the same getter and setter names and value types here.
    result.setId( source.getId() );

    result.setName( source.getName() );

    result.setRepositoryTargetId( source.getRepositoryTargetId() );

    result.setRepositoryTemplateId( source.getRepositoryTemplateId() );

    result.setRepositoryType( source.getRepositoryType() );

    // A fresh list is built for each list field, so adding to or removing from the upgraded
    // profile's lists never changes the source profile's lists; the String elements themselves are
    // shared, which is harmless because String is immutable.
    List<String> targetGroupsTmp = new ArrayList<String>();

    for ( Iterator<String> iter = source.getTargetGroups().iterator(); iter.hasNext(); )
    {
      String item = iter.next();

      String resultItem = item;

      targetGroupsTmp.add( resultItem );
    }

    result.setTargetGroups( targetGroupsTmp );

    List<String> finishNotifyRolesTmp = new ArrayList<String>();

    for ( Iterator<String> iter = source.getFinishNotifyRoles().iterator(); iter.hasNext(); )
    {
      String item = iter.next();

      String resultItem = item;

      finishNotifyRolesTmp.add( resultItem );
    }

    result.setFinishNotifyRoles( finishNotifyRolesTmp );

    List<String> promotionNotifyRolesTmp = new ArrayList<String>();

    for ( Iterator<String> iter = source.getPromotionNotifyRoles().iterator(); iter.hasNext(); )
    {
      String item = iter.next();

      String resultItem = item;

      promotionNotifyRolesTmp.add( resultItem );
    }

    result.setPromotionNotifyRoles( promotionNotifyRolesTmp );

    List<String> dropNotifyRolesTmp = new ArrayList<String>();

    for ( Iterator<String> iter = source.getDropNotifyRoles().iterator(); iter.hasNext(); )
    {
      String item = iter.next();

      String resultItem = item;

      dropNotifyRolesTmp.add( resultItem );
    }

    result.setDropNotifyRoles( dropNotifyRolesTmp );

    // Unlike the role lists, the email values are passed through in one call without building a
    // new list.
    result.setFinishNotifyEmails( source.getFinishNotifyEmails() );

    result.setPromotionNotifyEmails( source.getPromotionNotifyEmails() );

    result.setDropNotifyEmails( source.getDropNotifyEmails() );

    // Conditions are converted item by item through upgradeCCondition, keeping their order; a null
    // entry in the source list becomes a null entry in the result because that converter returns
    // null for null.
    List<CCondition> conditionsTmp = new ArrayList<CCondition>();

    for ( Iterator<com.telralix.nexus.staging.persist.model.v1_0_8.CCondition> iter =
        source.getConditions().iterator(); iter.hasNext(); )
    {
      com.telralix.nexus.staging.persist.model.v1_0_8.CCondition item = iter.next();

      // Calls the one-argument form, so each condition gets its own new v1_1_0 object even when
      // the caller supplied a target profile.
      CCondition resultItem = this.upgradeCCondition( item );

      conditionsTmp.add( resultItem );
    }

    result.setConditions( conditionsTmp );

    List<String> closeRuleSetsTmp = new ArrayList<String>();

    for ( Iterator<String> iter = source.getCloseRuleSets().iterator(); iter.hasNext(); )
    {
      String item = iter.next();

      String resultItem = item;

      closeRuleSetsTmp.add( resultItem );
    }

    result.setCloseRuleSets( closeRuleSetsTmp );

    List<String> promoteRuleSetsTmp = new ArrayList<String>();

    for ( Iterator<String> iter = source.getPromoteRuleSets().iterator(); iter.hasNext(); )
    {
      String item = iter.next();

      String resultItem = item;

      promoteRuleSetsTmp.add( resultItem );
    }

    result.setPromoteRuleSets( promoteRuleSetsTmp );

    result.setPromoteTargetRepository( source.getPromoteTargetRepository() );

    result.setMode( source.getMode() );

    // The boolean flags are copied as-is, so a profile that was auto-staging-disabled or
    // searchable in 1.0.8 keeps that setting after the upgrade.
    result.setFinishNotifyCreator( source.isFinishNotifyCreator() );

    result.setPromotionNotifyCreator( source.isPromotionNotifyCreator() );

    result.setDropNotifyCreator( source.isDropNotifyCreator() );

    result.setAutoStagingDisabled( source.isAutoStagingDisabled() );

    result.setRepositoriesSearchable( source.isRepositoriesSearchable() );

    return result;
  }

  public CRuleProperty upgradeCRuleProperty( com.telralix.nexus.staging.persist.model.v1_0_8.CRuleProperty source )
  {
    return upgradeCRuleProperty( source, new CRuleProperty() );
  }

  public CRuleProperty upgradeCRuleProperty( com.telralix.nexus.staging.persist.model.v1_0_8.CRuleProperty source,
                                             CRuleProperty result )
  {
    if ( source == null )
    {
      return null;
    }

    result.setKey( source.getKey() );

    result.setValue( source.getValue() );

    return result;
  }

  public CStageRepository upgradeCStageRepository( com.telralix.nexus.staging.persist.model.v1_0_8.CStageRepository source )
  {
    return upgradeCStageRepository( source, new CStageRepository() );
  }

  public CStageRepository upgradeCStageRepository( com.telralix.nexus.staging.persist.model.v1_0_8.CStageRepository source,
                                                  CStageRepository result )
  {
    if ( source == null )
    {
      return null;
    }

    // Only the id, the two condition lists, the explicit-creation flag, the description and the
    // parent id are carried over to the upgraded stage repository.
    result.setId( source.getId() );

    // The conditions and the userConditions are converted into two separate lists, so entries from
    // one never end up in the other.
    List<CCondition> conditionsTmp = new ArrayList<CCondition>();

    for ( Iterator<com.telralix.nexus.staging.persist.model.v1_0_8.CCondition> iter =
        source.getConditions().iterator(); iter.hasNext(); )
    {
      com.telralix.nexus.staging.persist.model.v1_0_8.CCondition item = iter.next();

      CCondition resultItem = this.upgradeCCondition( item );

      conditionsTmp.add( resultItem );
    }

    result.setConditions( conditionsTmp );

    List<CCondition> userConditionsTmp = new ArrayList<CCondition>();

    for ( Iterator<com.telralix.nexus.staging.persist.model.v1_0_8.CCondition> iter =
        source.getUserConditions().iterator(); iter.hasNext(); )
    {
      com.telralix.nexus.staging.persist.model.v1_0_8.CCondition item = iter.next();

      CCondition resultItem = this.upgradeCCondition( item );

      userConditionsTmp.add( resultItem );
    }

    result.setUserConditions( userConditionsTmp );

    result.setExplicitlyCreated( source.isExplicitlyCreated() );

    result.setDescription( source.getDescription() );

    result.setParentId( source.getParentId() );

    return result;
  }

  public CStagingRule upgradeCStagingRule( com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRule source )
  {
    return upgradeCStagingRule( source, new CStagingRule() );
  }

  public CStagingRule upgradeCStagingRule( com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRule source,
                                           CStagingRule result )
  {
    if ( source == null )
    {
      return null;
    }

    result.setName( source.getName() );

    result.setType( source.getType() );

    result.setEnabled( source.isEnabled() );

    // Each rule property is rebuilt through upgradeCRuleProperty, which copies only the key and
    // the value.
    List<CRuleProperty> propertiesTmp = new ArrayList<CRuleProperty>();

    for ( Iterator<com.telralix.nexus.staging.persist.model.v1_0_8.CRuleProperty> iter =
        source.getProperties().iterator(); iter.hasNext(); )
    {
      com.telralix.nexus.staging.persist.model.v1_0_8.CRuleProperty item = iter.next();

      CRuleProperty resultItem = this.upgradeCRuleProperty( item );

      propertiesTmp.add( resultItem );
    }

    result.setProperties( propertiesTmp );

    return result;
  }

  public CStagingRuleSet upgradeCStagingRuleSet( com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRuleSet source )
  {
    return upgradeCStagingRuleSet( source, new CStagingRuleSet() );
  }

  public CStagingRuleSet upgradeCStagingRuleSet( com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRuleSet source,
                                                 CStagingRuleSet result )
  {
    if ( source == null )
    {
      return null;
    }

    result.setId( source.getId() );

    result.setName( source.getName() );

    result.setDescription( source.getDescription() );

    // Rules are converted through upgradeCStagingRule, which converts that rule's properties in
    // turn, so one call here upgrades the whole rule set down to its properties.
    List<CStagingRule> rulesTmp = new ArrayList<CStagingRule>();

    for ( Iterator<com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRule> iter =
        source.getRules().iterator(); iter.hasNext(); )
    {
      com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRule item = iter.next();

      CStagingRule resultItem = this.upgradeCStagingRule( item );

      rulesTmp.add( resultItem );
    }

    result.setRules( rulesTmp );

    return result;
  }

  public Configuration upgradeConfiguration( com.telralix.nexus.staging.persist.model.v1_0_8.Configuration source )
  {
    return upgradeConfiguration( source, new Configuration() );
  }

  public Configuration upgradeConfiguration( com.telralix.nexus.staging.persist.model.v1_0_8.Configuration source,
                                             Configuration result )
  {
    if ( source == null )
    {
      return null;
    }

    // The version is set to this model's constant instead of being copied from the source, so an
    // upgraded configuration always reports 1.1.0 and is not upgraded again from 1.0.8.
    result.setVersion( Configuration.MODEL_VERSION );

    result.setAutoStagingEnabled( source.isAutoStagingEnabled() );

    // Each profile goes through upgradeCProfile, which also upgrades that profile's conditions, so
    // the whole profile tree is rebuilt as v1_1_0 objects.
    List<CProfile> profilesTmp = new ArrayList<CProfile>();

    for ( Iterator<com.telralix.nexus.staging.persist.model.v1_0_8.CProfile> iter =
        source.getProfiles().iterator(); iter.hasNext(); )
    {
      com.telralix.nexus.staging.persist.model.v1_0_8.CProfile item = iter.next();

      CProfile resultItem = this.upgradeCProfile( item );

      profilesTmp.add( resultItem );
    }

    result.setProfiles( profilesTmp );

    // Entries are copied in their original sequence and duplicates are kept, since profiles are
    // sorted by their position in this list: with the order ["b", "a"], profile b still ranks
    // ahead of a after the upgrade.
    List<String> profileOrderTmp = new ArrayList<String>();

    for ( Iterator<String> iter = source.getProfileOrder().iterator(); iter.hasNext(); )
    {
      String item = iter.next();

      String resultItem = item;

      profileOrderTmp.add( resultItem );
    }

    result.setProfileOrder( profileOrderTmp );

    // Rule sets are the last collection carried over; the target's repositories and repository
    // activities are not set here and keep whatever the passed target already held, which for a
    // new Configuration means they stay unset.
    List<CStagingRuleSet> ruleSetsTmp = new ArrayList<CStagingRuleSet>();

    for ( Iterator<com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRuleSet> iter =
        source.getRuleSets().iterator(); iter.hasNext(); )
    {
      com.telralix.nexus.staging.persist.model.v1_0_8.CStagingRuleSet item = iter.next();

      CStagingRuleSet resultItem = this.upgradeCStagingRuleSet( item );

      ruleSetsTmp.add( resultItem );
    }

    result.setRuleSets( ruleSetsTmp );

    return result;
  }

}
