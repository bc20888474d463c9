/*
 * Bean holding a user id and an IP address as strings.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;

/**
 * The user (id and IP address) who started an activity.
 */
public class CUser implements Serializable, Cloneable {
    private String id;

    private String ip;

    /**
     * A shallow copy is enough, because both fields are immutable Strings.
     */
    public CUser clone() {
        try {
            return (CUser) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
