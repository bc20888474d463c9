/*
 * Stores one staging profile of the 1.1.1 model. It holds identifiers and repository settings,
 * role lists and e-mail strings for finish, promotion and drop notifications, conditions, rule set
 * ids for closing and promotion, and several flags. The list getters create and store an empty
 * list on first read, so they never return null. The setters keep the caller's list as given.
 * clone copies every list, so a copy can be edited on its own. BasicVersionUpgrade fills each
 * field except the id sequence from a 1.1.0 profile.
 */
package com.telralix.nexus.staging.persist.model.v1_1_1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging profile of model 1.1.1: the 1.1.0 profile and its staging repository id sequence.
 */
public class CProfile implements Serializable, Cloneable {
    private String id;

    private String name;

    private String repositoryTargetId;

    private String repositoryTemplateId;

    private String repositoryType;

    /**
     * Null until it is first read through getTargetGroups or set. clone keeps a null as null,
     * while the getter replaces it with an empty list.
     */
    private List<String> targetGroups;

    private List<String> finishNotifyRoles;

    private List<String> promotionNotifyRoles;

    private List<String> dropNotifyRoles;

    private String finishNotifyEmails;

    private String promotionNotifyEmails;

    private String dropNotifyEmails;

    private List<CCondition> conditions;

    private List<String> closeRuleSets;

    private List<String> promoteRuleSets;

    private String promoteTargetRepository;

    private String mode;

    /**
     * The three notify-creator flags and repositoriesSearchable start as true, and
     * autoStagingDisabled starts as false. A profile built with new and no setter calls therefore
     * reports these values.
     */
    private boolean finishNotifyCreator = true;

    private boolean promotionNotifyCreator = true;

    private boolean dropNotifyCreator = true;

    private boolean autoStagingDisabled;

    private boolean repositoriesSearchable = true;

    /**
     * Starts at 999. upgradeCProfile never touches this field, so every profile upgraded from
     * 1.1.0 reports 999 from getRepositoryIdSequence.
     */
    private int repositoryIdSequence = 999;

    /**
     * Object.clone shares the list references, so each non-null String list is then replaced by a
     * new ArrayList with the same elements. That is enough for immutable Strings. Conditions are
     * mutable, so each one is cloned. Null lists stay null, and the clone's getters later create
     * empty lists of their own, separate from the original's.
     */
    public CProfile clone() {
        try {
            CProfile result = (CProfile) super.clone();
            if (targetGroups != null) result.targetGroups = new ArrayList<String>(targetGroups);
            if (finishNotifyRoles != null) result.finishNotifyRoles = new ArrayList<String>(finishNotifyRoles);
            if (promotionNotifyRoles != null) result.promotionNotifyRoles = new ArrayList<String>(promotionNotifyRoles);
            if (dropNotifyRoles != null) result.dropNotifyRoles = new ArrayList<String>(dropNotifyRoles);
            if (conditions != null) {
                result.conditions = new ArrayList<CCondition>();
                for (CCondition o : conditions) {
                    result.conditions.add(o.clone());
                }
            }
            if (closeRuleSets != null) result.closeRuleSets = new ArrayList<String>(closeRuleSets);
            if (promoteRuleSets != null) result.promoteRuleSets = new ArrayList<String>(promoteRuleSets);
            return result;
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRepositoryTargetId() {
        return repositoryTargetId;
    }

    public String getRepositoryTemplateId() {
        return repositoryTemplateId;
    }

    public String getRepositoryType() {
        return repositoryType;
    }

    /**
     * Installs an empty list when none is set. The returned list is the stored one, so adding to
     * it changes this profile. The other list getters follow the same rule.
     */
    public List<String> getTargetGroups() {
        if (targetGroups == null) {
            targetGroups = new ArrayList<String>();
        }
        return targetGroups;
    }

    public List<String> getFinishNotifyRoles() {
        if (finishNotifyRoles == null) {
            finishNotifyRoles = new ArrayList<String>();
        }
        return finishNotifyRoles;
    }

    public List<String> getPromotionNotifyRoles() {
        if (promotionNotifyRoles == null) {
            promotionNotifyRoles = new ArrayList<String>();
        }
        return promotionNotifyRoles;
    }

    public List<String> getDropNotifyRoles() {
        if (dropNotifyRoles == null) {
            dropNotifyRoles = new ArrayList<String>();
        }
        return dropNotifyRoles;
    }

    /**
     * Each event's e-mail recipients are kept as a single String rather than a list, and the value
     * is null until set.
     */
    public String getFinishNotifyEmails() {
        return finishNotifyEmails;
    }

    public String getPromotionNotifyEmails() {
        return promotionNotifyEmails;
    }

    public String getDropNotifyEmails() {
        return dropNotifyEmails;
    }

    /**
     * Created lazily like the role lists. upgradeCProfile replaces it with a freshly built list of
     * upgraded conditions.
     */
    public List<CCondition> getConditions() {
        if (conditions == null) {
            conditions = new ArrayList<CCondition>();
        }
        return conditions;
    }

    public List<String> getCloseRuleSets() {
        if (closeRuleSets == null) {
            closeRuleSets = new ArrayList<String>();
        }
        return closeRuleSets;
    }

    public List<String> getPromoteRuleSets() {
        if (promoteRuleSets == null) {
            promoteRuleSets = new ArrayList<String>();
        }
        return promoteRuleSets;
    }

    public String getPromoteTargetRepository() {
        return promoteTargetRepository;
    }

    public String getMode() {
        return mode;
    }

    public boolean isFinishNotifyCreator() {
        return finishNotifyCreator;
    }

    public boolean isPromotionNotifyCreator() {
        return promotionNotifyCreator;
    }

    public boolean isDropNotifyCreator() {
        return dropNotifyCreator;
    }

    public boolean isAutoStagingDisabled() {
        return autoStagingDisabled;
    }

    public boolean isRepositoriesSearchable() {
        return repositoriesSearchable;
    }

    public int getRepositoryIdSequence() {
        return repositoryIdSequence;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRepositoryTargetId(String repositoryTargetId) {
        this.repositoryTargetId = repositoryTargetId;
    }

    public void setRepositoryTemplateId(String repositoryTemplateId) {
        this.repositoryTemplateId = repositoryTemplateId;
    }

    public void setRepositoryType(String repositoryType) {
        this.repositoryType = repositoryType;
    }

    /**
     * Stores the given list itself, not a copy, so the caller's later changes show through.
     * Passing null lets the next getTargetGroups call create an empty list. The other list setters
     * behave the same way.
     */
    public void setTargetGroups(List<String> targetGroups) {
        this.targetGroups = targetGroups;
    }

    public void setFinishNotifyRoles(List<String> finishNotifyRoles) {
        this.finishNotifyRoles = finishNotifyRoles;
    }

    public void setPromotionNotifyRoles(List<String> promotionNotifyRoles) {
        this.promotionNotifyRoles = promotionNotifyRoles;
    }

    public void setDropNotifyRoles(List<String> dropNotifyRoles) {
        this.dropNotifyRoles = dropNotifyRoles;
    }

    public void setFinishNotifyEmails(String finishNotifyEmails) {
        this.finishNotifyEmails = finishNotifyEmails;
    }

    public void setPromotionNotifyEmails(String promotionNotifyEmails) {
        this.promotionNotifyEmails = promotionNotifyEmails;
    }

    public void setDropNotifyEmails(String dropNotifyEmails) {
        this.dropNotifyEmails = dropNotifyEmails;
    }

    public void setConditions(List<CCondition> conditions) {
        this.conditions = conditions;
    }

    public void setCloseRuleSets(List<String> closeRuleSets) {
        this.closeRuleSets = closeRuleSets;
    }

    public void setPromoteRuleSets(List<String> promoteRuleSets) {
        this.promoteRuleSets = promoteRuleSets;
    }

    public void setPromoteTargetRepository(String promoteTargetRepository) {
        this.promoteTargetRepository = promoteTargetRepository;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Overrides the default of true. upgradeCProfile calls this setter and the other flag setters
     * with the source profile's values.
     */
    public void setFinishNotifyCreator(boolean finishNotifyCreator) {
        this.finishNotifyCreator = finishNotifyCreator;
    }

    public void setPromotionNotifyCreator(boolean promotionNotifyCreator) {
        this.promotionNotifyCreator = promotionNotifyCreator;
    }

    public void setDropNotifyCreator(boolean dropNotifyCreator) {
        this.dropNotifyCreator = dropNotifyCreator;
    }

    public void setAutoStagingDisabled(boolean autoStagingDisabled) {
        this.autoStagingDisabled = autoStagingDisabled;
    }

    public void setRepositoriesSearchable(boolean repositoriesSearchable) {
        this.repositoriesSearchable = repositoriesSearchable;
    }

}
