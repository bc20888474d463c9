package com.telralix.nexus.staging.internal.activity;

import com.telralix.nexus.staging.persist.model.CActivity;

import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.auth.ClientInfo;

/**
 * Manages activity of repositories.
 */
public interface ActivityManager
{
  /**
   * Start current activity for a repository.
   */
  ActivityRecorder start(String repositoryId, String activityName, @Nullable ClientInfo startedBy);

  /**
   * Start current activity for a repository.
   */
  ActivityRecorder start(String repositoryId, ActivityName activityName, @Nullable ClientInfo startedBy);
  
  /**
   * Obtain current activity for a repository.
   */
  ActivityRecorder current(String repositoryId);

  /**
   * Delete activity for a repository.
   */
  void delete(String repositoryId);

  /**
   * Number of events with a severity of {@link EventSeverity#NOTIFY} in the last activity.
   */
  int notificationCount(String repositoryId);
  
  /**
   * List activity for a repository.
   */
  List<CActivity> list(String repositoryId);

  /**
   * Activity recorder.
   *
   * Support for recording events for a specific activity.
   */
  public interface ActivityRecorder
  {
    /**
     * Get the name of this activity.
     */
    String activityName();

    /**
     * Obtain event builder.
     *
     * @param name Event name
     */
    EventBuilder event(String name);

    /**
     * Obtain event builder.
     *
     * @param name Event name
     */
    EventBuilder event(EventName name);

    /**
     * Mark this activity stop.
     */
    void stop();
  }

  /**
   * Event builder.
   *
   * Support for building up an event with chained property/value additions.
   */
  public interface EventBuilder
  {
    /**
     * Set severity.
     */
    EventBuilder severity(int severity);

    /**
     * Set severity.
     */
    EventBuilder severity(EventSeverity severity);

    /**
     * Add a property.
     */
    EventBuilder property(String key, Object value);

    /**
     * Add a property.
     */
    EventBuilder property(String key, Throwable value);

    /**
     * Build thy event.
     */
    void build();
  }
}
