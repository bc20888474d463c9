/*
 * Bean holding a name and a string value.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;

/**
 * A named value of a profile or an activity event.
 */
public class CProperty implements Serializable, Cloneable {
    private String name;

    private String value;

    /**
     * A shallow copy is enough, because both fields are immutable Strings.
     */
    public CProperty clone() {
        try {
            return (CProperty) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
