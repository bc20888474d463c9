/*
 * Holds one key/value pair of a 1.1.1 staging rule. upgradeCStagingRuleSet creates it and adds it
 * to a rule's live property list.
 */
package com.telralix.nexus.staging.persist.model.v1_1_1;

import java.io.Serializable;

/**
 * Staging rule property of model 1.1.1.
 */
public class CRuleProperty implements Serializable, Cloneable {
    private String key;

    private String value;

    /**
     * No deeper copy is needed, because key and value are immutable Strings. The catch cannot run,
     * since the class implements Cloneable.
     */
    public CRuleProperty clone() {
        try {
            return (CRuleProperty) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
