/*
 * Holds a named, typed staging rule of the 1.1.1 model, with an enabled flag and a list of
 * key/value properties. BasicVersionUpgrade builds the rule empty and then adds properties through
 * getProperties().
 */
package com.telralix.nexus.staging.persist.model.v1_1_1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging rule of model 1.1.1.
 */
public class CStagingRule implements Serializable, Cloneable {
    private String name;

    private String type;

    private boolean enabled;

    private List<CRuleProperty> properties;

    /**
     * Clones each property, so the copy's property list and its entries are independent of the
     * original. A null list is left null.
     */
    public CStagingRule clone() {
        try {
            CStagingRule result = (CStagingRule) super.clone();
            if (properties != null) {
                result.properties = new ArrayList<CRuleProperty>();
                for (CRuleProperty o : properties) {
                    result.properties.add(o.clone());
                }
            }
            return result;
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Creates and keeps an empty list on first read. Callers such as upgradeCStagingRuleSet add to
     * the returned live list.
     */
    public List<CRuleProperty> getProperties() {
        if (properties == null) {
            properties = new ArrayList<CRuleProperty>();
        }
        return properties;
    }

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
