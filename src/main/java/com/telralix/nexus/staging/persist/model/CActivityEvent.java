/*
 * Holds one activity event: a timestamp, a name, an integer severity that starts at 0, and a list
 * of properties. The list is created on demand by getProperties, which addProperty and
 * removeProperty both go through, so callers never get null from it. clone returns a copy whose
 * timestamp and property list are independent, with each property cloned in turn.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CActivityEvent implements Serializable, Cloneable
{
    private Date timestamp;

    private String name;

    private int severity = 0;

    private List<CProperty> properties;

    // ----------------------------------------------------------------------
    // wrappers for MODEL
    // ----------------------------------------------------------------------

    public void addProperty(CProperty property)
    {
        getProperties().add(property);
    }

    // ----------------------------------------------------------------------
    // java.lang.Object Overrides
    // ----------------------------------------------------------------------

    public CActivityEvent clone()
    {
        try
        {
            CActivityEvent result = (CActivityEvent) super.clone();

            // Date is mutable, so it is copied; otherwise changing the clone's timestamp would
            // also change the original's.
            if (timestamp != null) result.timestamp = (Date) timestamp.clone();

            // A null list stays null in the copy instead of becoming empty, since getProperties
            // creates it when first needed.
            if (properties != null)
            {
                result.properties = new ArrayList<CProperty>();
                for (CProperty o: properties)
                {
                    result.properties.add(o.clone());
                }
            }

            return result;
        }
        catch (Exception ex)
        {
            // Any failure, including one thrown by a property's own clone, is rethrown unchecked
            // with the cause kept.
            throw (RuntimeException) new UnsupportedOperationException(getClass().getName()
                                                                       + " does not support clone()").initCause(ex);
        }
    }

    public String getName()
    {
        return name;
    }

    public List<CProperty> getProperties()
    {
        if (properties == null) properties = new ArrayList<CProperty>();

        return properties;
    }

    public int getSeverity()
    {
        return severity;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void removeProperty(CProperty property)
    {
        getProperties().remove(property);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProperties(List<CProperty> properties)
    {
        // Stores the given list itself, not a copy; passing null makes the next getProperties call
        // create a fresh empty list.
        this.properties = properties;
    }

    public void setSeverity(int severity)
    {
        this.severity = severity;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

}
