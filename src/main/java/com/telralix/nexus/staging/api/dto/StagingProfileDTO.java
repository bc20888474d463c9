/*
 * Holds one staging profile in the shape the REST resources read and write. XStream serializes it
 * as stagingProfile. Most scalar settings have both getters and setters. The exceptions are
 * resourceURI, deployURI and order, which have setters only, so code here can set them but not
 * read them back. The list and map fields are final and start empty. Their getters return the live
 * collections and the add methods append to them, so a DTO is filled by repeated calls rather than
 * by replacing whole collections.
 */
package com.telralix.nexus.staging.api.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A staging profile as the REST resources show and take it.
 */
@XStreamAlias("stagingProfile")
public class StagingProfileDTO
{
  /**
   * Link to this profile's resource. It is set for output and has no getter.
   */
  private String resourceURI;

  private String id;

  private String name;

  private String repositoryTargetId;

  private String repositoryTemplateId;

  private String repositoryType;

  /**
   * Set-only like resourceURI; no getter reads it back.
   */
  private String deployURI;

  private String mode;

  private String promotionTargetRepository;

  /**
   * An int with a setter only, so it is 0 when never set.
   */
  private int order;

  /**
   * Notification addresses are kept as one string per step (finish, promotion, drop). The role
   * lists, by contrast, hold one entry per role.
   */
  private String finishNotifyEmails;

  private String promotionNotifyEmails;

  private String dropNotifyEmails;

  /**
   * Booleans default to false. A DTO built without these setters therefore reports no creator
   * notification, auto staging not disabled and repositories not searchable.
   */
  private boolean finishNotifyCreator;

  private boolean promotionNotifyCreator;

  private boolean dropNotifyCreator;

  private boolean autoStagingDisabled;

  private boolean repositoriesSearchable;

  /**
   * Each list starts empty and is never replaced. Getters hand out the same instance, so changes
   * made through them land in this DTO.
   */
  private final List<String> targetGroups = new ArrayList<>();

  private final List<String> finishNotifyRoles = new ArrayList<>();

  private final List<String> promotionNotifyRoles = new ArrayList<>();

  private final List<String> dropNotifyRoles = new ArrayList<>();

  /**
   * Rule set entries for close and for promote, kept in the order they were added.
   */
  private final List<String> closeRuleSets = new ArrayList<>();

  private final List<String> promoteRuleSets = new ArrayList<>();

  /**
   * Free-form properties in a HashMap. Each name holds one value, and the iteration order is not
   * fixed.
   */
  private final Map<String, String> properties = new HashMap<>();

  public void setResourceURI(final String resourceURI) {
    this.resourceURI = resourceURI;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getRepositoryTargetId() {
    return repositoryTargetId;
  }

  public void setRepositoryTargetId(final String repositoryTargetId) {
    this.repositoryTargetId = repositoryTargetId;
  }

  public String getRepositoryTemplateId() {
    return repositoryTemplateId;
  }

  public void setRepositoryTemplateId(final String repositoryTemplateId) {
    this.repositoryTemplateId = repositoryTemplateId;
  }

  public String getRepositoryType() {
    return repositoryType;
  }

  public void setRepositoryType(final String repositoryType) {
    this.repositoryType = repositoryType;
  }

  public void setDeployURI(final String deployURI) {
    this.deployURI = deployURI;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(final String mode) {
    this.mode = mode;
  }

  public String getPromotionTargetRepository() {
    return promotionTargetRepository;
  }

  public void setPromotionTargetRepository(final String promotionTargetRepository) {
    this.promotionTargetRepository = promotionTargetRepository;
  }

  public void setOrder(final int order) {
    this.order = order;
  }

  public String getFinishNotifyEmails() {
    return finishNotifyEmails;
  }

  public void setFinishNotifyEmails(final String finishNotifyEmails) {
    this.finishNotifyEmails = finishNotifyEmails;
  }

  public String getPromotionNotifyEmails() {
    return promotionNotifyEmails;
  }

  public void setPromotionNotifyEmails(final String promotionNotifyEmails) {
    this.promotionNotifyEmails = promotionNotifyEmails;
  }

  public String getDropNotifyEmails() {
    return dropNotifyEmails;
  }

  public void setDropNotifyEmails(final String dropNotifyEmails) {
    this.dropNotifyEmails = dropNotifyEmails;
  }

  public boolean isFinishNotifyCreator() {
    return finishNotifyCreator;
  }

  public void setFinishNotifyCreator(final boolean finishNotifyCreator) {
    this.finishNotifyCreator = finishNotifyCreator;
  }

  public boolean isPromotionNotifyCreator() {
    return promotionNotifyCreator;
  }

  public void setPromotionNotifyCreator(final boolean promotionNotifyCreator) {
    this.promotionNotifyCreator = promotionNotifyCreator;
  }

  public boolean isDropNotifyCreator() {
    return dropNotifyCreator;
  }

  public void setDropNotifyCreator(final boolean dropNotifyCreator) {
    this.dropNotifyCreator = dropNotifyCreator;
  }

  public boolean isAutoStagingDisabled() {
    return autoStagingDisabled;
  }

  public void setAutoStagingDisabled(final boolean autoStagingDisabled) {
    this.autoStagingDisabled = autoStagingDisabled;
  }

  public boolean isRepositoriesSearchable() {
    return repositoriesSearchable;
  }

  public void setRepositoriesSearchable(final boolean repositoriesSearchable) {
    this.repositoriesSearchable = repositoriesSearchable;
  }

  public List<String> getTargetGroups() {
    return targetGroups;
  }

  public List<String> getFinishNotifyRoles() {
    return finishNotifyRoles;
  }

  public List<String> getPromotionNotifyRoles() {
    return promotionNotifyRoles;
  }

  public List<String> getDropNotifyRoles() {
    return dropNotifyRoles;
  }

  public List<String> getCloseRuleSets() {
    return closeRuleSets;
  }

  public List<String> getPromoteRuleSets() {
    return promoteRuleSets;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * The add methods append without checking for duplicates, so adding the same group twice lists
   * it twice.
   */
  public void addTargetGroup(final String targetGroup) {
    targetGroups.add(targetGroup);
  }

  public void addFinishNotifyRole(final String role) {
    finishNotifyRoles.add(role);
  }

  public void addPromotionNotifyRole(final String role) {
    promotionNotifyRoles.add(role);
  }

  public void addDropNotifyRole(final String role) {
    dropNotifyRoles.add(role);
  }

  public void addCloseRuleSet(final String ruleSet) {
    closeRuleSets.add(ruleSet);
  }

  public void addPromoteRuleSet(final String ruleSet) {
    promoteRuleSets.add(ruleSet);
  }

  /**
   * Unlike the list adders, a second value for a name replaces the first. For example,
   * addProperty("a","1") followed by addProperty("a","2") leaves a=2.
   */
  public void addProperty(final String name, final String value) {
    properties.put(name, value);
  }
}
