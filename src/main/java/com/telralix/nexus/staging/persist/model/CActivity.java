/*
 * Bean for one activity, holding its name, start and stop dates, the user who started it and its
 * events. clone() makes a deep copy, so the copy's dates, user and event list can be changed
 * without touching the original.
 */
package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One activity on a staging repository: who started it and when, when it stopped (null while it
 * runs), and its events.
 */
public class CActivity implements Serializable, Cloneable {
    private String name;

    private Date started;

    private Date stopped;

    private CUser startedBy;

    private List<CActivityEvent> events;

    public void addEvent(CActivityEvent event) {
        getEvents().add(event);
    }

    /**
     * Deep copy: the dates, the user and each event are cloned. A null field stays null in the
     * copy, so a null event list is not turned into an empty one.
     */
    public CActivity clone() {
        try {
            CActivity result = (CActivity) super.clone();
            if (started != null) result.started = (Date) started.clone();
            if (stopped != null) result.stopped = (Date) stopped.clone();
            if (startedBy != null) result.startedBy = startedBy.clone();
            if (events != null) {
                result.events = new ArrayList<CActivityEvent>();
                for (CActivityEvent o : events) {
                    result.events.add(o.clone());
                }
            }
            return result;
        }
        catch (CloneNotSupportedException ex) {
            // super.clone() throws CloneNotSupportedException only for classes that do not
            // implement Cloneable; this class does, so the exception is only wrapped here.
            throw new UnsupportedOperationException(getClass().getName() + " does not support clone()", ex);
        }
    }

    /**
     * Lazily creates the list, so getEvents() never returns null and addEvent works without an
     * earlier setEvents.
     */
    public List<CActivityEvent> getEvents() {
        if (events == null) {
            events = new ArrayList<CActivityEvent>();
        }
        return events;
    }

    public String getName() {
        return name;
    }

    public Date getStarted() {
        return started;
    }

    public CUser getStartedBy() {
        return startedBy;
    }

    public Date getStopped() {
        return stopped;
    }

    /**
     * Keeps the caller's list itself, so later changes made through either reference are shared;
     * passing null makes the next getEvents() create a fresh empty list.
     */
    public void setEvents(List<CActivityEvent> events) {
        this.events = events;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public void setStartedBy(CUser startedBy) {
        this.startedBy = startedBy;
    }

    public void setStopped(Date stopped) {
        this.stopped = stopped;
    }
}
