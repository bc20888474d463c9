/*
 * Bean linking a repository id to its list of activities. The list is created on first use, and
 * clone() copies it deeply.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The activities (open, close, release, ...) of one staging repository, oldest first.
 */
public class CRepositoryActivity implements Serializable, Cloneable {
    private String repositoryId;

    private List<CActivity> activities;

    public void addActivity(CActivity activity) {
        getActivities().add(activity);
    }

    /**
     * Each activity is cloned through CActivity.clone(), so the copy owns all of its nested dates,
     * users and events. If activities is null, the copy's list stays null.
     */
    public CRepositoryActivity clone() {
        try {
            CRepositoryActivity result = (CRepositoryActivity) super.clone();
            if (activities != null) {
                result.activities = new ArrayList<CActivity>();
                for (CActivity o : activities) {
                    result.activities.add(o.clone());
                }
            }
            return result;
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    /**
     * Lazily creates the list, so callers and addActivity never see null.
     */
    public List<CActivity> getActivities() {
        if (activities == null) {
            activities = new ArrayList<CActivity>();
        }
        return activities;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setActivities(List<CActivity> activities) {
        this.activities = activities;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
}
