/*
 * Holds a single repository id for the 1.1.0 model. BasicVersionUpgrade reads this id to build the
 * matching 1.1.1 activity.
 */
package com.telralix.nexus.staging.persist.model.v1_1_0;

import java.io.Serializable;

/**
 * Repository activity of model 1.1.0: the repository id only (activities came with model 2.8.0).
 */
public class CRepositoryActivity implements Serializable, Cloneable {
    private String repositoryId;

    /**
     * A field copy through Object.clone is enough here, because the only field is an immutable
     * String. The catch cannot run, since the class implements Cloneable.
     */
    public CRepositoryActivity clone() {
        try {
            return (CRepositoryActivity) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
}
