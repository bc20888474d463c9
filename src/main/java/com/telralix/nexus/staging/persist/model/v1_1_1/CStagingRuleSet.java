/*
 * Holds a named, identified set of 1.1.1 staging rules. Rules are added through the live list from
 * getRules(), as upgradeCStagingRuleSet does, and clone copies them deeply.
 */
package com.telralix.nexus.staging.persist.model.v1_1_1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging rule set of model 1.1.1.
 */
public class CStagingRuleSet implements Serializable, Cloneable {
    private String id;

    private String name;

    private String description;

    private List<CStagingRule> rules;

    /**
     * Object.clone, followed by a new list of rule clones, each of which clones its own
     * properties. As a result, no rule or property is shared with the original, and null rules
     * stay null.
     */
    public CStagingRuleSet clone() {
        try {
            CStagingRuleSet result = (CStagingRuleSet) super.clone();
            if (rules != null) {
                result.rules = new ArrayList<CStagingRule>();
                for (CStagingRule o : rules) {
                    result.rules.add(o.clone());
                }
            }
            return result;
        }
        catch (CloneNotSupportedException ex) {
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Never returns null, because an empty list is created and stored on first read.
     */
    public List<CStagingRule> getRules() {
        if (rules == null) {
            rules = new ArrayList<CStagingRule>();
        }
        return rules;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
