/*
 * Holds one type/value condition of the 1.1.1 model. The profile and staging repository clones
 * copy it element by element.
 */
package com.telralix.nexus.staging.persist.model.v1_1_1;

import java.io.Serializable;

/**
 * Condition of model 1.1.1.
 */
public class CCondition implements Serializable, Cloneable {
    private String type;

    private String value;

    /**
     * A shallow copy is enough, because both fields are immutable Strings. The catch cannot
     * trigger, since the class is Cloneable.
     */
    public CCondition clone() {
        try {
            return (CCondition) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
