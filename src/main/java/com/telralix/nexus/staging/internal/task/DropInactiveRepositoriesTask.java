/*
 * Drops staging repositories that have gone unused for too long. The task runs in two steps:
 * beforeRun reads the task parameters, then execute does the scan. beforeRun turns the inactivity
 * days and the four include flags into inactivityDuration and includeStates. execute reads both
 * fields, so beforeRun must run first. execute walks the staging configuration, collecting the IDs
 * of repositories that are in an included state, are not transitioning, and have an updated time
 * older than the duration. It then hands all of those IDs to the staging manager in one drop call.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.sisu.goodies.common.Time;

/**
 * Task that supports automatically dropping inactive staging repositories, based on lack of usage.
 */
@Named("DropInactiveRepositoriesTask")
public class DropInactiveRepositoriesTask
    extends NexusTaskSupport
{
  private final Provider<StagingManager> stagingManagerProvider;
  private final Provider<StagingConfiguration> stagingConfigurationProvider;
  /**
   * Holds null until beforeRun sets it, and the inactivity check in execute dereferences it.
   */
  private Time inactivityDuration;
  /**
   * Filled only by beforeRun from the include flags, in the order open, closed, group, released.
   */
  private List<RepositoryState> includeStates = Lists.newArrayListWithCapacity(3);

  @Inject
  public DropInactiveRepositoriesTask(final Provider<StagingManager> stagingManagerProvider,
                                      final Provider<StagingConfiguration> stagingConfigurationProvider)
  {
    this.stagingManagerProvider = Preconditions.checkNotNull(stagingManagerProvider);
    this.stagingConfigurationProvider = Preconditions.checkNotNull(stagingConfigurationProvider);
  }

  @Override
  protected String getMessage() {
    return "Drop staging repositories";
  }

  protected void beforeRun() throws Exception {
    // The parameter is a whole number of days, so a value such as "30" becomes 30 days.
    inactivityDuration = parseDuration(getParameter("inactivityDuration"));
    logger.debug("Inactivity duration: {}", inactivityDuration);

    if (getBooleanParameter("includeOpen")) {
      includeStates.add(RepositoryState.open);
    }
    if (getBooleanParameter("includeClosed")) {
      includeStates.add(RepositoryState.closed);
    }
    if (getBooleanParameter("includePromoted")) {
      // The "promoted" flag selects repositories whose state is group.
      includeStates.add(RepositoryState.group);
    }
    if (getBooleanParameter("includeReleased")) {
      includeStates.add(RepositoryState.released);
    }
    logger.debug("Including states: {}", includeStates);
  }

  /**
   * Parse duration from string in DAYS.
   */
  private Time parseDuration(final String value) {
    // Integer.parseInt throws NumberFormatException for a null or non-integer value, so a bad
    // parameter fails beforeRun before any scan happens.
    int days = Integer.parseInt(value);
    return Time.days(days);
  }

  @Override
  protected void execute() throws Exception {
    logger.debug("Scanning for repositories to drop");
    final StagingManager stagingManager = stagingManagerProvider.get();

    final StagingConfiguration stagingConfiguration = stagingConfigurationProvider.get();
    // IDs are gathered inside the configuration browse and dropped only after it returns, so the
    // drop call runs outside the callback.
    final List<String> repositoryIds = Lists.newArrayList();
    stagingConfiguration.browsex(new ConfigurationFunctionSupport<Void>()
    {
      @Override
      protected Void doApply() throws Exception {
        for (CStageRepository repository : getRepositories()) {
          if (shouldDrop(repository)) {
            repositoryIds.add(repository.getId());
          }
        }
        return null;
      }

      private boolean shouldDrop(final CStageRepository repository) {
        logger.trace("Inspecting: {}", repository);

        // check if state matches
        if (!RepositoryState.matches(repository.getState(), includeStates)) {
          logger.trace("Repository does not match state");
          return false;
        }

        // check if transitioning
        if (stagingManager.isTransitioning(repository.getId())) {
          // Repositories that another operation is currently moving between states are left alone.
          logger.trace("Repository is transitioning");
          return false;
        }

        // check if inactive
        final Date updated = repository.getUpdated();
        if (updated == null) {
          // A repository with no update time cannot be aged, so it is logged and kept.
          logger.warn("Repository missing updated field: {}", repository);
          return false;
        }
        long now = System.currentTimeMillis();
        long diff = now - updated.getTime();
        logger.trace("Latest update occurred {} ago", Time.millis(diff).asDays());
        // The comparison is strict. With 7 days (604800000 ms), a repository updated exactly
        // 604800000 ms ago is kept, and one updated 604800001 ms ago is dropped.
        if (diff > inactivityDuration.toMillis()) {
          return true;
        }

        return false;
      }
    });

    if (!repositoryIds.isEmpty()) {
      logger.info("Inactive repositories selected to drop: {}", repositoryIds);
      // All selected repositories go in a single call, with a reason message that includes this
      // task's name.
      stagingManager.dropStagingRepositories(repositoryIds, "Scheduled task '" + getName() + "' has dropped repository");
    }
    else {
      logger.info("No inactive repositories to drop");
    }
  }
}
