package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging profile model. equals, hashCode and toString use only the id. Two profiles with the same
 * id but different settings are equal, and list removal matches by id alone.
 */
public class CProfile implements Serializable, Cloneable
{
    private String id;

    private String name;

    private String repositoryTargetId;

    private String repositoryTemplateId;

    private String repositoryType;

    private List<String> targetGroups;

    /**
     * Roles to be notified of staging repository finish.
     */
    private List<String> finishNotifyRoles;

    /**
     * Roles to be notified of staging repository promotion.
     */
    private List<String> promotionNotifyRoles;

    /**
     * Roles to be notified of staging repository drop.
     */
    private List<String> dropNotifyRoles;

    /**
     * Emails to be notified of staging repository finish.
     */
    private String finishNotifyEmails;

    /**
     * Emails to be notified of staging repository promotion.
     */
    private String promotionNotifyEmails;

    /**
     * Emails to be notified of staging repository drop.
     */
    private String dropNotifyEmails;

    /**
     * List of conditions to close/promote.
     */
    private List<CCondition> conditions;

    /**
     * Ruleset for closing staging repository.
     */
    private List<String> closeRuleSets;

    /**
     * Ruleset for promoting staging repository.
     */
    private List<String> promoteRuleSets;

    private String promoteTargetRepository;

    private String mode;

    /**
     * Should finish staging repository notification send email to deployer.
     */
    private boolean finishNotifyCreator = true;

    /**
     * Should promote staging repository notification send email to deployer.
     */
    private boolean promotionNotifyCreator = true;

    /**
     * Should drop staging repository notification send email to deployer.
     */
    private boolean dropNotifyCreator = true;

    /**
     * Supress auto staging.
     */
    private boolean autoStagingDisabled = false;

    /**
     * Should repositories in this profile be searchable.
     */
    private boolean repositoriesSearchable = true;

    private List<CProperty> properties;

    /**
     * Staging repository id sequence.
     */
    private int repositoryIdSequence = 999;

    // ----------------------------------------------------------------------
    // wrappers for MODEL
    // ----------------------------------------------------------------------

    public void addCloseRuleSet(String ruleSetName)
    {
        getCloseRuleSets().add(ruleSetName);
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param condition
     */
    public void addCondition(CCondition condition)
    {
        getConditions().add(condition);
    }

    public void addDropNotifyRole(String role)
    {
        getDropNotifyRoles().add(role);
    }

    public void addFinishNotifyRole(String role)
    {
        getFinishNotifyRoles().add(role);
    }

    public void addPromoteRuleSet(String ruleSetName)
    {
        getPromoteRuleSets().add(ruleSetName);
    }

    public void addPromotionNotifyRole(String role)
    {
        getPromotionNotifyRoles().add(role);
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param property
     */
    public void addProperty(CProperty property)
    {
        getProperties().add(property);
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param targetGroupId
     */
    public void addTargetGroup(String targetGroupId)
    {
        // No duplicate check. Adding the same group id twice stores it twice.
        getTargetGroups().add(targetGroupId);
    }

    // ----------------------------------------------------------------------
    // java.lang.Object Overrides
    // ----------------------------------------------------------------------

    public CProfile clone()
    {
        try
        {
            // super.clone() copies the strings, booleans and sequence number by value. Each list
            // below is then replaced, so the copy shares no list with the source.
            CProfile result = (CProfile) super.clone();

            if (targetGroups != null)
            {
                result.targetGroups = new ArrayList<String>();
                // Strings are immutable, so copying the elements into a new list is enough for
                // independence.
                result.targetGroups.addAll(targetGroups);
            }

            if (finishNotifyRoles != null)
            {
                result.finishNotifyRoles = new ArrayList<String>();
                result.finishNotifyRoles.addAll(finishNotifyRoles);
            }

            if (promotionNotifyRoles != null)
            {
                result.promotionNotifyRoles = new ArrayList<String>();
                result.promotionNotifyRoles.addAll(promotionNotifyRoles);
            }

            if (dropNotifyRoles != null)
            {
                result.dropNotifyRoles = new ArrayList<String>();
                result.dropNotifyRoles.addAll(dropNotifyRoles);
            }

            if (conditions != null)
            {
                result.conditions = new ArrayList<CCondition>();
                // Conditions and properties are mutable model objects, so each element is cloned
                // as well as the list.
                for (CCondition o: conditions)
                {
                    result.conditions.add(o.clone());
                }
            }

            if (closeRuleSets != null)
            {
                result.closeRuleSets = new ArrayList<String>();
                result.closeRuleSets.addAll(closeRuleSets);
            }

            if (promoteRuleSets != null)
            {
                result.promoteRuleSets = new ArrayList<String>();
                result.promoteRuleSets.addAll(promoteRuleSets);
            }

            if (properties != null)
            {
                result.properties = new ArrayList<CProperty>();
                for (CProperty o: properties)
                {
                    result.properties.add(o.clone());
                }
            }

            return result;
        }
        catch (Exception ex)
        {
            // Any clone failure surfaces as an unchecked UnsupportedOperationException with the
            // cause kept.
            throw (RuntimeException) new UnsupportedOperationException(getClass().getName()
                                                                       + " does not support clone()").initCause(ex);
        }
    }

    public boolean equals(Object rhs)
    {
        if (this == rhs)
        {
            return true;
        }
        // A null rhs is never an instance, so it yields false. Subclasses are compared by id like
        // plain profiles.
        if (!(rhs instanceof CProfile))
        {
            return false;
        }
        CProfile that = (CProfile) rhs;

        boolean result = true;

        // Only the id decides equality. A null id equals only another null id. This must stay in
        // step with hashCode, which also hashes only the id.
        result = result && (getId() == null ? that.getId() == null : getId().equals(that.getId()));

        return result;
    }

    /**
     * Return named set.
     */
    public List<String> getCloseRuleSets()
    {
        // Each list getter creates its list lazily. It never returns null, and callers may add to
        // the result directly.
        if (closeRuleSets == null)
        {
            closeRuleSets = new ArrayList<String>();
        }

        return closeRuleSets;
    }

    /**
     * Return named set.
     */
    public List<CCondition> getConditions()
    {
        if (conditions == null)
        {
            conditions = new ArrayList<CCondition>();
        }

        return conditions;
    }

    public String getDropNotifyEmails()
    {
        return dropNotifyEmails;
    }

    /**
     * Return named set.
     */
    public List<String> getDropNotifyRoles()
    {
        if (dropNotifyRoles == null)
        {
            dropNotifyRoles = new ArrayList<String>();
        }

        return dropNotifyRoles;
    }

    public String getFinishNotifyEmails()
    {
        return finishNotifyEmails;
    }

    /**
     * Return named set.
     */
    public List<String> getFinishNotifyRoles()
    {
        if (finishNotifyRoles == null)
        {
            finishNotifyRoles = new ArrayList<String>();
        }

        return finishNotifyRoles;
    }

    /**
     * Unique profile id.
     */
    public String getId()
    {
        return id;
    }

    public String getMode()
    {
        return mode;
    }

    /**
     * Friendly name of profile.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return named set.
     */
    public List<String> getPromoteRuleSets()
    {
        if (promoteRuleSets == null)
        {
            promoteRuleSets = new ArrayList<String>();
        }

        return promoteRuleSets;
    }

    public String getPromoteTargetRepository()
    {
        return promoteTargetRepository;
    }

    public String getPromotionNotifyEmails()
    {
        return promotionNotifyEmails;
    }

    /**
     * Return named set.
     */
    public List<String> getPromotionNotifyRoles()
    {
        if (promotionNotifyRoles == null)
        {
            promotionNotifyRoles = new ArrayList<String>();
        }

        return promotionNotifyRoles;
    }

    /**
     * Return named set.
     */
    public List<CProperty> getProperties()
    {
        if (properties == null)
        {
            properties = new ArrayList<CProperty>();
        }

        return properties;
    }

    /**
     * Return staging repository id sequence.
     */
    public int getRepositoryIdSequence()
    {
        return repositoryIdSequence;
    }

    /**
     * Return repository target id.
     */
    public String getRepositoryTargetId()
    {
        return repositoryTargetId;
    }

    /**
     * Return repository template id.
     */
    public String getRepositoryTemplateId()
    {
        return repositoryTemplateId;
    }

    public String getRepositoryType()
    {
        return repositoryType;
    }

    /**
     * Return named set.
     */
    public List<String> getTargetGroups()
    {
        if (targetGroups == null)
        {
            targetGroups = new ArrayList<String>();
        }

        return targetGroups;
    }

    public int hashCode()
    {
        int result = 17;

        // Null-safe hash over the id alone. A null id gives 37 * 17 + 0 = 629.
        result = 37 * result + (id != null ? id.hashCode() : 0);

        return result;
    }

    /**
     * Return automatic staging disabled value.
     */
    public boolean isAutoStagingDisabled()
    {
        return autoStagingDisabled;
    }

    public boolean isDropNotifyCreator()
    {
        return dropNotifyCreator;
    }

    public boolean isFinishNotifyCreator()
    {
        return finishNotifyCreator;
    }

    public boolean isPromotionNotifyCreator()
    {
        return promotionNotifyCreator;
    }
    
    /**
     * Return repositories searchable value.
     */
    public boolean isRepositoriesSearchable()
    {
        return repositoriesSearchable;
    }

    public void removeCloseRuleSet(String ruleSetName)
    {
        // List.remove drops only the first equal entry. A name added twice needs two removals.
        getCloseRuleSets().remove(ruleSetName);
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param condition
     */
    public void removeCondition(CCondition condition)
    {
        getConditions().remove(condition);
    }

    public void removeDropNotifyRole(String role)
    {
        // Removes only the first matching role. Duplicates added earlier stay.
        getDropNotifyRoles().remove(role);
    }

    public void removeFinishNotifyRole(String role)
    {
        getFinishNotifyRoles().remove(role);
    }

    public void removePromoteRuleSet(String ruleSetName)
    {
        getPromoteRuleSets().remove(ruleSetName);
    }

    public void removePromotionNotifyRole(String role)
    {
        getPromotionNotifyRoles().remove(role);
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param property
     */
    public void removeProperty(CProperty property)
    {
        getProperties().remove(property);
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param targetGroupId
     */
    public void removeTargetGroup(String targetGroupId)
    {
        getTargetGroups().remove(targetGroupId);
    }

    /**
     * Set automatic staging disabled value.
     *
     * @param value
     */
    public void setAutoStagingDisabled(boolean value)
    {
        autoStagingDisabled = value;
    }

    /**
     * Set named set.
     */
    public void setCloseRuleSets(List<String> closeRuleSets)
    {
        // All list setters store the given list itself. The caller's later changes affect this
        // profile, and passing null resets to a lazily created empty list.
        this.closeRuleSets = closeRuleSets;
    }

    /**
     * Set named set.
     */
    public void setConditions(List<CCondition> conditions)
    {
        this.conditions = conditions;
    }

    public void setDropNotifyCreator(boolean dropNotifyCreator)
    {
        this.dropNotifyCreator = dropNotifyCreator;
    }

    /**
     * @param emails email list
     */
    public void setDropNotifyEmails(String emails)
    {
        this.dropNotifyEmails = emails;
    }

    /**
     * Set named set.
     */
    public void setDropNotifyRoles(List<String> dropNotifyRoles)
    {
        this.dropNotifyRoles = dropNotifyRoles;
    }

    public void setFinishNotifyCreator(boolean finishNotifyCreator)
    {
        this.finishNotifyCreator = finishNotifyCreator;
    }

    /**
     * @param emails email list
     */
    public void setFinishNotifyEmails(String emails)
    {
        this.finishNotifyEmails = emails;
    }

    /**
     * Set named set.
     */
    public void setFinishNotifyRoles(List<String> finishNotifyRoles)
    {
        this.finishNotifyRoles = finishNotifyRoles;
    }

    /**
     * Set unique profile id.
     *
     * @param id profile id
     */
    public void setId(String id)
    {
        this.id = id;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * Set friendly name of profile.
     *
     * @param name profile name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Set named set.
     */
    public void setPromoteRuleSets(List<String> promoteRuleSets)
    {
        this.promoteRuleSets = promoteRuleSets;
    }

    public void setPromoteTargetRepository(String promoteTargetRepository)
    {
        this.promoteTargetRepository = promoteTargetRepository;
    }

    public void setPromotionNotifyCreator(boolean promotionNotifyCreator)
    {
        this.promotionNotifyCreator = promotionNotifyCreator;
    }

    /**
     * @param emails email list
     */
    public void setPromotionNotifyEmails(String emails)
    {
        this.promotionNotifyEmails = emails;
    }

    /**
     * Set named set.
     */
    public void setPromotionNotifyRoles(List<String> promotionNotifyRoles)
    {
        this.promotionNotifyRoles = promotionNotifyRoles;
    }

    /**
     * Set named set.
     */
    public void setProperties(List<CProperty> properties)
    {
        this.properties = properties;
    }

    /**
     * Set repositories searchable value.
     *
     * @param value
     */
    public void setRepositoriesSearchable(boolean value)
    {
        repositoriesSearchable = value;
    }

    /**
     * Set staging repository id sequence.
     *
     * @param index
     */
    public void setRepositoryIdSequence(int index)
    {
        // No range check is made. Any int, including negatives, replaces the default of 999 as is.
        this.repositoryIdSequence = index;
    }

    /**
     * Set repository target id.
     *
     * @param repoId
     */
    public void setRepositoryTargetId(String repoId)
    {
        this.repositoryTargetId = repoId;
    }

    /**
     * Set repository template id.
     *
     * @param repoId
     */
    public void setRepositoryTemplateId(String repoId)
    {
        this.repositoryTemplateId = repoId;
    }

    public void setRepositoryType(String repositoryType)
    {
        this.repositoryType = repositoryType;
    }

    /**
     * Set named set.
     */
    public void setTargetGroups(List<String> targetGroups)
    {
        this.targetGroups = targetGroups;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder(128);

        // Only the id is printed. A null id appears as id = 'null'.
        buf.append("id = '").append(getId()).append("'");

        return buf.toString();
    }

}
