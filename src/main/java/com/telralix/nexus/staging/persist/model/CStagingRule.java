/*
 * Holds one staging rule as a name, a type, an enabled flag that starts false, and a list of rule
 * properties. The list is created on first use by getProperties, which addProperty and
 * removeProperty also go through, so callers never get null from it. clone copies the list and
 * clones each property, so edits to the copy's properties leave the original alone.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A staging rule and its properties.
 */
public class CStagingRule implements Serializable, Cloneable {
    private String name;
    private String type;
    private boolean enabled = false;

    private List<CRuleProperty> properties;

    // ----------------------------------------------------------------------
    // wrappers for MODEL
    // ----------------------------------------------------------------------

    public void addProperty(CRuleProperty property) {
        getProperties().add( property );
    }

    // ----------------------------------------------------------------------
    // java.lang.Object Overrides
    // ----------------------------------------------------------------------

    public CStagingRule clone() {
        try {
            // super.clone copies every field shallowly; the strings and the flag need nothing
            // more, so only the property list is rebuilt below.
            CStagingRule result = (CStagingRule) super.clone();

            if (properties != null) {
                result.properties = new ArrayList<CRuleProperty>();
                for (CRuleProperty o : properties) {
                    result.properties.add( o.clone() );
                }
            }

            return result;
        }
        catch (Exception ex) {
            // A failed clone, including one from a property, is rethrown as an unchecked
            // UnsupportedOperationException that carries the cause.
            throw (RuntimeException)
                new UnsupportedOperationException( getClass().getName()
                    + " does not support clone()" ).initCause( ex );
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Return named set.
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

    public void removeProperty(CRuleProperty property) {
        getProperties().remove( property );
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Set named set.
     *
     * @param properties
     */
    public void setProperties(List<CRuleProperty> properties)
    {
        // Keeps the caller's list itself, so later changes to that list show through
        // getProperties; null makes the next getProperties call create a new empty list.
        this.properties = properties;
    }

    public void setType(String type)
    {
        this.type = type;
    }

}
