/*
 * Bean for one staging repository: its ids, state name, description, dates, an explicit-creation
 * flag and two condition lists. Both lists are created on first read, and clone() copies the dates
 * and conditions so that the copy is independent of the original.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A staging repository of a profile. The state holds a RepositoryState name; the conditions are
 * those of the deploy that opened it (e.g. "userId", "ip").
 */
public class CStageRepository implements Serializable, Cloneable {
    private String id;

    private String profileId;

    private String state;

    private String description;

    private String parentId;

    private Date created;

    private Date updated;

    /**
     * A primitive, so it defaults to false when it is never set.
     */
    private boolean explicitlyCreated;

    private List<CCondition> conditions;

    private List<CCondition> userConditions;

    public void addCondition(CCondition condition) {
        getConditions().add(condition);
    }

    /**
     * The dates are cloned because Date is mutable; the strings and the boolean are shared safely
     * through super.clone().
     */
    public CStageRepository clone() {
        try {
            CStageRepository result = (CStageRepository) super.clone();
            if (created != null) result.created = (Date) created.clone();
            if (updated != null) result.updated = (Date) updated.clone();
            // Goes through the helper so that a null list stays null in the copy instead of
            // becoming an empty list.
            result.conditions = clone(conditions);
            result.userConditions = clone(userConditions);
            return result;
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    /**
     * Builds a new list of cloned conditions in the same order. For example, a list holding two
     * conditions gives a new list holding two new CCondition objects with the same type and value,
     * and null gives null.
     */
    private static List<CCondition> clone(List<CCondition> conditions) {
        if (conditions == null) {
            return null;
        }
        List<CCondition> result = new ArrayList<CCondition>();
        for (CCondition o : conditions) {
            result.add(o.clone());
        }
        return result;
    }

    /**
     * Lazily creates the list, so getConditions() and addCondition never see null.
     */
    public List<CCondition> getConditions() {
        if (conditions == null) {
            conditions = new ArrayList<CCondition>();
        }
        return conditions;
    }

    public Date getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getState() {
        return state;
    }

    public Date getUpdated() {
        return updated;
    }

    /**
     * Lazily creates its own list, separate from the one behind getConditions().
     */
    public List<CCondition> getUserConditions() {
        if (userConditions == null) {
            userConditions = new ArrayList<CCondition>();
        }
        return userConditions;
    }

    public boolean isExplicitlyCreated() {
        return explicitlyCreated;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setConditions(List<CCondition> conditions) {
        this.conditions = conditions;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExplicitlyCreated(boolean explicitlyCreated) {
        this.explicitlyCreated = explicitlyCreated;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Keeps the caller's list itself; null makes the next getUserConditions() create an empty
     * list.
     */
    public void setUserConditions(List<CCondition> userConditions) {
        this.userConditions = userConditions;
    }
}
