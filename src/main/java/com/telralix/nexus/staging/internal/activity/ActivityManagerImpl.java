/*
 * Keeps one in-memory recorder per repository for the activity in progress, and stores activities
 * and their events in StagingConfiguration. start adds a CActivity to the repository's record and
 * registers a recorder. current returns that recorder, whose event builders append events to the
 * activity with the recorder's name. stop stamps the stop time and unregisters the recorder so
 * that a new activity can start. The recorders map is guarded by synchronizing on itself, and
 * every change to the store goes through store.apply.
 */
package com.telralix.nexus.staging.internal.activity;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CActivity;
import com.telralix.nexus.staging.persist.model.CActivityEvent;
import com.telralix.nexus.staging.persist.model.CProperty;
import com.telralix.nexus.staging.persist.model.CRepositoryActivity;
import com.telralix.nexus.staging.persist.model.CUser;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.auth.ClientInfo;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Default {@link ActivityManager} implementation.
 */
@Named
@Singleton
public class ActivityManagerImpl
    implements ActivityManager
{
  private static final Logger log = LoggerFactory.getLogger(ActivityManagerImpl.class);

  private final StagingConfiguration store;

  /**
   * Maps repository id to the recorder of its running activity, at most one per repository. Every
   * access to this HashMap happens while holding its lock.
   */
  private final Map<String, ActivityRecorderImpl> recorders = Maps.newHashMap();

  @Inject
  public ActivityManagerImpl(final StagingConfiguration store) {
    this.store = checkNotNull(store);
  }

  @Override
  public ActivityRecorder start(
      final String repositoryId,
      final String activityName,
      final @Nullable ClientInfo startedBy)
  {
    checkNotNull(repositoryId);
    checkNotNull(activityName);

    final Date started = new Date();

    // Checking for a running activity and registering the new one happen under the same lock. Of
    // two concurrent starts for one repository, only one succeeds; the other gets
    // IllegalStateException naming the running activity.
    synchronized (recorders) {
      ActivityRecorderImpl recorder = recorders.get(repositoryId);
      if (recorder != null) {
        throw new IllegalStateException(String.format(
            "Activity '%s' already started for repository: %s; can not start new activity '%s'",
            recorder.activityName(),
            repositoryId,
            activityName));
      }

      log.debug("Starting activity: {} ({})", activityName, repositoryId);
      // The activity is stored first and the recorder is registered only afterwards, so if
      // store.apply throws, no recorder is left behind.
      store.apply(new ConfigurationFunctionSupport<Void>()
      {
        @Nullable
        @Override
        protected Void doApply() {
          CRepositoryActivity activities = getRepositoryActivity(repositoryId, true);
          CActivity activity = new CActivity();
          activity.setName(activityName);
          activity.setStarted(started);

          // startedBy is optional; without it the stored activity has no user.
          if (startedBy != null) {
            CUser user = new CUser();
            user.setId(startedBy.getUserid());
            user.setIp(startedBy.getRemoteIP());
            activity.setStartedBy(user);
          }

          activities.addActivity(activity);
          repositoryUpdated(repositoryId);
          return null;
        }
      });
      recorder = new ActivityRecorderImpl(repositoryId, activityName);
      recorders.put(repositoryId, recorder);
      return recorder;
    }
  }

  @Override
  public ActivityRecorder start(final String repositoryId, final ActivityName activityName,
                                final @Nullable ClientInfo startedBy)
  {
    checkNotNull(activityName);
    // Delegates using the enum constant's name, so ActivityName.close is stored as "close".
    return start(repositoryId, activityName.name(), startedBy);
  }

  @Override
  public ActivityRecorder current(final String repositoryId) {
    ActivityRecorder recorder;
    boolean ok;
    synchronized (recorders) {
      recorder = recorders.get(repositoryId);
      ok = (recorder != null);
    }
    // Throws IllegalStateException when no activity was started for the repository or its activity
    // has already stopped. Event logging without a prior start fails here.
    checkState(ok, "No current activity for repository: %s", repositoryId);
    return recorder;
  }

  @Override
  public void delete(final String repositoryId) {
    checkNotNull(repositoryId);
    log.debug("Deleting activity for repository: {}", repositoryId);
    synchronized (recorders) {
      // A registered recorder means an activity is still running; it is removed with a warning
      // rather than refused.
      if (recorders.remove(repositoryId) != null) {
        log.warn("Activity has active recorder for repository: {}; Proceeding to delete activity record", repositoryId);
      }
      // remove record from staging configuration
      store.apply(new ConfigurationFunctionSupport<Void>()
      {
        @Nullable
        @Override
        protected Void doApply() {
          Iterator<CRepositoryActivity> iter = config.getRepositoryActivities().iterator();
          while (iter.hasNext()) {
            CRepositoryActivity activities = iter.next();
            // Only the first record with a matching repository id is removed.
            if (repositoryId.equals(activities.getRepositoryId())) {
              iter.remove();
              break;
            }
          }
          return null;
        }
      });
    }
  }

  @Override
  public List<CActivity> list(final String repositoryId) {
    checkNotNull(repositoryId);
    log.trace("Listing activity for repository: {}", repositoryId);
    return store.browse(new ConfigurationFunctionSupport<List<CActivity>>()
    {
      @Override
      protected List<CActivity> doApply() {
        // Returns an immutable copy, so callers cannot change the stored list through it.
        return ImmutableList.copyOf(getRepositoryActivity(repositoryId, false).getActivities());
      }
    });
  }

  @Override
  public int notificationCount(final String repositoryId) {
    checkNotNull(repositoryId);
    log.trace("Determining notification count: {}", repositoryId);
    return store.browse(new ConfigurationFunctionSupport<Integer>()
    {
      @Override
      protected Integer doApply() {
        List<CActivity> activities = getRepositoryActivity(repositoryId, false).getActivities();
        if (activities.isEmpty()) {
          return 0;
        }

        // count how many events match NOTIFY severity
        int count = 0;
        // Only the last, most recent activity is counted. Severities at or above NOTIFY's value 1
        // count, so events with severities 0, 1 and 1 give 2.
        CActivity latest = activities.get(activities.size() - 1);
        for (CActivityEvent event : latest.getEvents()) {
          int severity = event.getSeverity();
          if (EventSeverity.NOTIFY.matches(severity)) {
            count++;
          }
        }

        return count;
      }
    });
  }

  /**
   * Holds no event state: each event and the stop time are written by looking the activity up
   * again by repository id and name.
   */
  private class ActivityRecorderImpl
      implements ActivityRecorder
  {
    private final String repositoryId;

    private final String activityName;

    private ActivityRecorderImpl(final String repositoryId, final String activityName) {
      this.repositoryId = repositoryId;
      this.activityName = activityName;
    }

    @Override
    public String activityName() {
      return activityName;
    }

    @Override
    public EventBuilder event(final EventName eventName) {
      checkNotNull(eventName);
      return new EventBuilderImpl(this, eventName.name());
    }

    @Override
    public EventBuilder event(final String eventName) {
      checkNotNull(eventName);
      return new EventBuilderImpl(this, eventName);
    }

    @Override
    public void stop() {
      final Date stopped = new Date();

      log.debug("Activity stopped: {} ({})", activityName, repositoryId);

      store.apply(new ConfigurationFunctionSupport<Object>()
      {
        @Nullable
        @Override
        protected Object doApply() {
          // The stop time is stored before the recorder is removed. If apply throws, the recorder
          // stays registered and later starts for this repository keep failing.
          final CActivity activityModel = findActivityByName(repositoryId, activityName);
          activityModel.setStopped(stopped);
          repositoryUpdated(repositoryId);
          return null;
        }
      });
      synchronized (recorders) {
        recorders.remove(repositoryId);
      }
    }
  }

  private class EventBuilderImpl
      implements EventBuilder
  {
    private final ActivityRecorderImpl recorder;

    private CActivityEvent event;

    private EventBuilderImpl(final ActivityRecorderImpl recorder, final String eventName) {
      this.event = new CActivityEvent();
      this.recorder = recorder;
      this.event.setName(eventName);
      // The timestamp is taken when the builder is created, not when build runs.
      this.event.setTimestamp(new Date());
    }

    @Override
    public EventBuilder severity(final int severity) {
      this.event.setSeverity(severity);
      return this;
    }

    @Override
    public EventBuilder severity(final EventSeverity severity) {
      checkNotNull(severity);
      severity(severity.value());
      return this;
    }

    @Override
    public EventBuilder property(final String key, final Object value) {
      checkNotNull(key);
      // A null key or value throws NullPointerException. Every value is stored as its
      // String.valueOf text, so a failureCount of 2 becomes "2".
      checkNotNull(value);
      CProperty property = new CProperty();
      property.setName(key);
      property.setValue(String.valueOf(value));
      this.event.addProperty(property);
      return this;
    }

    @Override
    public EventBuilder property(final String key, final Throwable value) {
      checkNotNull(value);
      String message = value.getMessage();
      // A throwable is stored as its simple class name, plus ": message" when the message is not
      // blank: an IOException with message "disk full" gives "IOException: disk full".
      if (StringUtils.isBlank(message)) {
        return property(key, value.getClass().getSimpleName());
      }
      else {
        return property(key, value.getClass().getSimpleName() + ": " + message);
      }
    }

    @Override
    public void build() {
      // The constructor always sets both fields, so these checks only guard the stored event's
      // state at build time.
      checkState(this.event.getTimestamp() != null, "Event missing: timestamp");
      checkState(this.event.getName() != null, "Event missing: name");

      // append the event to the end of the activity log
      store.apply(new ConfigurationFunctionSupport<Void>()
      {
        @Override
        protected Void doApply() {
          log.debug("Activity '{}' event: {}", recorder.activityName, event.getName());
          // The event is appended after those already in the activity, so stored events follow the
          // order in which build is called.
          final CActivity activityModel = findActivityByName(recorder.repositoryId, recorder.activityName);
          activityModel.addEvent(event);
          repositoryUpdated(recorder.repositoryId);
          return null;
        }
      });
    }
  }
}
