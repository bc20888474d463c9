/*
 * Manages the lifecycle of staging repositories and their profiles. Repository and profile lookups
 * run as callbacks inside `stagingConfiguration.browse`. Opening a repository runs an open task
 * synchronously on the calling thread. Close, release, promote and drop each build a task, prepare
 * it on the calling thread, then hand it to the Nexus scheduler wrapped in a
 * `StagingBackgroundTask`, so those methods return before the work finishes. A set shared across
 * threads, guarded by its own monitor, records which repositories are in transition. Deploy
 * requests are resolved by choosing a profile, then finding or implicitly opening a staging
 * repository.
 */
package com.telralix.nexus.staging.internal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telralix.nexus.staging.DeployRequest;
import com.telralix.nexus.staging.ProfileMatchNotFoundException;
import com.telralix.nexus.staging.ProfileSelector;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.StagingRepositoryManager;
import com.telralix.nexus.staging.StagingWorkflowNotStartedException;
import com.telralix.nexus.staging.events.StagingProfileAddedEvent;
import com.telralix.nexus.staging.events.StagingProfileRemovedEvent;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.internal.task.RepositoryCloseTask;
import com.telralix.nexus.staging.internal.task.RepositoryDropTask;
import com.telralix.nexus.staging.internal.task.RepositoryOpenTask;
import com.telralix.nexus.staging.internal.task.RepositoryPromoteTask;
import com.telralix.nexus.staging.internal.task.RepositoryReleaseTask;
import com.telralix.nexus.staging.internal.task.StagingBackgroundTask;
import com.telralix.nexus.staging.internal.task.StagingTaskSupport;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.auth.ClientInfoProvider;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.util.Collections.singletonList;

/**
 * Default implementation of {@link StagingManager}.
 */
@Named
@Singleton
public class DefaultStagingManager
    extends ComponentSupport
    implements StagingManager
{
  private final StagingConfiguration stagingConfiguration;

  private final ProfileSelector profileSelector;

  private final StagingRepositoryManager stagingRepositoryManager;

  private final NexusScheduler nexusScheduler;

  private final EventBus eventBus;

  private final StagingPermissionsHelper permissionsHelper;

  private final ClientInfoProvider clientInfoProvider;

  /**
   * Each operation calls `get()` on its provider for a task and then sets that call's ids and
   * description on it before preparing it.
   */
  private final Provider<RepositoryOpenTask> repositoryOpenTaskProvider;

  private final Provider<RepositoryCloseTask> repositoryCloseTaskProvider;

  private final Provider<RepositoryPromoteTask> repositoryPromoteTaskProvider;

  private final Provider<RepositoryReleaseTask> repositoryReleaseTaskProvider;

  private final Provider<RepositoryDropTask> repositoryDropTaskProvider;

  @Inject
  public DefaultStagingManager(final StagingConfiguration stagingConfiguration,
                               final ProfileSelector profileSelector,
                               final StagingRepositoryManager stagingRepositoryManager,
                               final NexusScheduler nexusScheduler,
                               final EventBus eventBus,
                               final StagingPermissionsHelper permissionsHelper,
                               final ClientInfoProvider clientInfoProvider,
                               final Provider<RepositoryOpenTask> repositoryOpenTaskProvider,
                               final Provider<RepositoryCloseTask> repositoryCloseTaskProvider,
                               final Provider<RepositoryPromoteTask> repositoryPromoteTaskProvider,
                               final Provider<RepositoryReleaseTask> repositoryReleaseTaskProvider,
                               final Provider<RepositoryDropTask> repositoryDropTaskProvider)
  {
    // Null collaborators are rejected at injection time, so a wiring error fails here rather than
    // at first use.
    this.stagingConfiguration = checkNotNull(stagingConfiguration);
    this.profileSelector = checkNotNull(profileSelector);
    this.stagingRepositoryManager = checkNotNull(stagingRepositoryManager);
    this.nexusScheduler = checkNotNull(nexusScheduler);
    this.eventBus = checkNotNull(eventBus);
    this.permissionsHelper = checkNotNull(permissionsHelper);
    this.clientInfoProvider = checkNotNull(clientInfoProvider);
    this.repositoryOpenTaskProvider = checkNotNull(repositoryOpenTaskProvider);
    this.repositoryCloseTaskProvider = checkNotNull(repositoryCloseTaskProvider);
    this.repositoryPromoteTaskProvider = checkNotNull(repositoryPromoteTaskProvider);
    this.repositoryReleaseTaskProvider = checkNotNull(repositoryReleaseTaskProvider);
    this.repositoryDropTaskProvider = checkNotNull(repositoryDropTaskProvider);
  }

  @Override
  public CStageRepository getStageRepositoryById(final String repositoryId) throws NoSuchRepositoryException {
    checkNotNull(repositoryId);
    // The lookup runs as a `ConfigurationFunctionSupport` callback inside `browse`; a null result
    // for an unknown id is turned into `NoSuchRepositoryException` below.
    CStageRepository repository = stagingConfiguration.browse(new ConfigurationFunctionSupport<CStageRepository>()
    {
      @Override
      protected CStageRepository doApply() throws Exception {
        return getRepository(repositoryId);
      }
    });

    if (repository == null) {
      throw new NoSuchRepositoryException(repositoryId);
    }

    return repository;
  }

  //
  // Transitions
  //

  /**
   * Track ids of all staging repositories that are in transition.
   *
   * Repository ids are added/removed as a repository enters/leaves its transition.
   */
  private final Set<String> repositoriesInTransition = Sets.newHashSet();

  @Override
  public boolean isTransitioning(final String repositoryId) {
    // `HashSet` is not thread-safe, so reads lock the same monitor that `setTransitioning` holds
    // while it checks and updates the set.
    synchronized (repositoriesInTransition) { // NOSONAR
      return repositoriesInTransition.contains(repositoryId);
    }
  }

  /**
   * Ensures that state-change is compatible with current transition state.
   */
  private void ensureCompatibleTransition(final String repositoryId, final boolean transitioning) {
    // Only marking a repository as transitioning can conflict. If the id is already in the set,
    // `transitioning=true` gives compatible=false and `checkState` throws `IllegalStateException`.
    // Clearing with false is always allowed, even for an id that was never added.
    // `isTransitioning` re-enters the monitor that the caller already holds.
    boolean compatible = (!transitioning) || !isTransitioning(repositoryId);
    if (log.isDebugEnabled() && !compatible) {
      // This reads the whole set, which is consistent here because the only caller holds the set's
      // monitor.
      log.debug("Staging repository is already transitioning: {}; repositories in transition: {}", repositoryId, repositoriesInTransition);
    }
    checkState(compatible, "Staging repository is already transitioning: %s", repositoryId);
  }

  @Override
  public void setTransitioning(final String repositoryId, final boolean transitioning) {
    // The check and the add run under one lock, so two threads can't both pass the check and both
    // mark the same repository.
    synchronized (repositoriesInTransition) { // NOSONAR
      log.debug("Transitioning {}: {}", transitioning, repositoryId);

      // Ensure compatible transition state
      ensureCompatibleTransition(repositoryId, transitioning);

      // Update state
      if (transitioning) {
        repositoriesInTransition.add(repositoryId);
      }
      else {
        repositoriesInTransition.remove(repositoryId);
      }
    }
  }

  /**
   * Prepare background task for execution.
   */
  private void prepareBackgroundTask(final StagingTaskSupport task) throws Exception {
    log.debug("Preparing background task: {}", task);
    try {
      // Preparation runs on the caller's thread, so a failure reaches the caller before anything
      // is scheduled; the exception is logged and rethrown unchanged.
      task.prepare();
    }
    catch (Exception e) {
      log.warn("Abort background; task preparations failed", e);
      throw e;
    }
  }

  /**
   * Submit prepared task for background execution.
   */
  private void submitBackgroundTask(final StagingTaskSupport task) throws Exception {
    log.debug("Submitting background task: {}", task.getTaskDescription());

    // The scheduler creates the wrapper task, and the staging task becomes its callable. Client
    // info is captured from the current thread before `submit`, since the background thread runs
    // without this caller's context.
    StagingBackgroundTask backgrounder = nexusScheduler.createTaskInstance(StagingBackgroundTask.class);
    backgrounder.setCallable(task);

    // background task requires user context
    task.setClientInfo(clientInfoProvider.getCurrentThreadClientInfo());

    // The task's description is used as the scheduled job's name.
    nexusScheduler.submit(task.getTaskDescription(), backgrounder);
  }

  //
  // Deploy/Upload
  //

  @Override
  public String startStaging(final CProfile profile, final DeployRequest request, final String description) throws Exception {
    // The public entry point always passes `explicit=true` and returns only the new repository's
    // id.
    return startStaging(profile, request, description, true).getId();
  }

  private CStageRepository startStaging(final CProfile profile, final DeployRequest deployRequest, final String description, final boolean explicit) throws Exception {
    log.info("Creating staging repository under profile {} for deploy {} (explicit={})", profile, deployRequest, explicit);

    // Unlike the other operations, opening is not scheduled: `prepare` and `call` both run on the
    // calling thread, so the created `CStageRepository` can be returned directly, which auto
    // staging relies on.
    RepositoryOpenTask task = repositoryOpenTaskProvider.get()
        .setProfile(profile)
        .setDeployRequest(deployRequest)
        .setDescription(description)
        .setExplicit(explicit);

    // Run preparations here, rather than in background job
    task.prepare();

    return task.call();
  }

  //
  // Close
  //

  @Override
  public void closeStaging(final List<String> repositoryIds, final String description) throws Exception {
    log.info("Closing staging repositories {}", repositoryIds);

    // Closing is asynchronous: this returns once the task is prepared and submitted, not when the
    // repositories are closed.
    RepositoryCloseTask task = repositoryCloseTaskProvider.get();
    task.setRepositoryIds(repositoryIds);
    task.setDescription(description);

    prepareBackgroundTask(task);
    submitBackgroundTask(task);
  }

  @Override
  public void closeStaging(final String repositoryId, final String description) throws Exception {
    // Wraps the single id in an immutable one-element list and reuses the list variant.
    closeStaging(singletonList(repositoryId), description);
  }

  @Override
  public void closeStaging(final CProfile profile, final String deployRepositoryId, final String description) throws Exception {
    closeStaging(deployRepositoryId, description);
  }

  //
  // Promote
  //

  @Override
  public void promoteStagingRepository(final CProfile profile,
                                       final String sourceRepositoryId,
                                       final String targetRepositoryId,
                                       final String description)
      throws Exception
  {
    // This builds a release task for one source id with an explicit target repository id, unlike
    // the list variant, which sets no target.
    log.info("Releasing staging repository {}", sourceRepositoryId);

    RepositoryReleaseTask task = repositoryReleaseTaskProvider.get();
    task.setRepositoryIds(singletonList(sourceRepositoryId));
    task.setDescription(description);
    task.setTargetRepositoryId(targetRepositoryId);

    prepareBackgroundTask(task);
    submitBackgroundTask(task);
  }

  @Override
  public void promoteStagingRepositories(final List<String> repositoryIds,
                                         final String description,
                                         final boolean autoDrop)
      throws Exception
  {
    log.info("Releasing staging repositories {}", repositoryIds);

    RepositoryReleaseTask task = repositoryReleaseTaskProvider.get();
    task.setRepositoryIds(repositoryIds);
    task.setDescription(description);

    // dropping after release requires drop permission of the current user
    Subject subject = SecurityUtils.getSubject();
    // The permission is checked before preparation and submission, so no task is scheduled without
    // it. It is only required when `autoDrop` is true; otherwise any subject passes.
    if (autoDrop && !subject.isPermitted("nexus:stagingdrop:create")) {
      throw new AccessDeniedException("No permission to drop staging repositories (autoDrop on release requested)");
    }
    task.setAutoDrop(autoDrop);

    prepareBackgroundTask(task);
    submitBackgroundTask(task);
  }

  //
  // Promote To Group
  //

  @Override
  public String promoteToGroupStagingRepositories(final List<String> repositoryIds,
                                                  final String description,
                                                  final String stagingGroupProfileId,
                                                  final String userId,
                                                  final String ipAddress)
      throws Exception
  {
    log.info("Promoting staging repositories {} to group profile {}", repositoryIds, stagingGroupProfileId);

    RepositoryPromoteTask task = repositoryPromoteTaskProvider.get();
    task.setRepositoryIds(repositoryIds);
    task.setDescription(description);
    task.setPromotionProfileId(stagingGroupProfileId);
    task.setUserId(userId);
    task.setIpAddress(ipAddress);

    prepareBackgroundTask(task);
    submitBackgroundTask(task);

    // The group repository id is read from the task on the calling thread right after submission,
    // not from the background run.
    return task.getGroupRepositoryId();
  }

  //
  // Drop
  //

  @Override
  @Deprecated
  public void dropStagingRepository(final String repositoryId,
                                    final String description,
                                    final boolean fromTask,
                                    final boolean notify,
                                    final boolean recursive)
      throws Exception
  {
    log.info("Dropping staging repository {}", repositoryId);

    // `notify` and `recursive` are passed through to the drop task; `fromTask` is not set on it.
    RepositoryDropTask task = repositoryDropTaskProvider.get();
    task.setRepositoryIds(singletonList(repositoryId));
    task.setDescription(description);
    task.setNotify(notify);
    task.setRecursive(recursive);

    prepareBackgroundTask(task);
    submitBackgroundTask(task);
  }

  @Override
  public void dropStagingRepositories(final List<String> repositoryIds, final String description) throws Exception {
    log.info("Dropping staging repositories {}", repositoryIds);

    RepositoryDropTask task = repositoryDropTaskProvider.get();
    task.setRepositoryIds(repositoryIds);
    task.setDescription(description);
    // The list variant always notifies and leaves `recursive` at the task's own default.
    task.setNotify(true);

    prepareBackgroundTask(task);
    submitBackgroundTask(task);
  }

  @Override
  @Deprecated
  public void dropStagingRepository(final CProfile profile,
                                    final String repositoryId,
                                    final String description,
                                    final boolean fromTask,
                                    final boolean notify,
                                    final boolean recursive)
      throws Exception
  {
    dropStagingRepository(repositoryId, description, fromTask, notify, recursive);
  }

  //
  // Repository resolution
  //

  @Override
  public Repository getRepositoryForDeployRequest(final DeployRequest req) throws Exception {
    // The profile is chosen first because its `autoStagingDisabled` flag takes part in the
    // decision. For example, a write request, with auto staging enabled globally and not disabled
    // on the profile, gives true; a read action gives false whatever the settings.
    CProfile profile = profileSelector.getProfile(req);

    // auto staging applies only to write requests and when enabled globally and for the profile
    boolean autoStagingEnabled = !req.getAction().isReadAction()
        && stagingConfiguration.isAutoStagingEnabled() && !profile.isAutoStagingDisabled();

    return getRepositoryForDeployRequest(req, profile, autoStagingEnabled);
  }

  /**
   * The auto-staging decision is passed in rather than derived, so this step can be driven with an
   * explicit flag.
   */
  protected Repository getRepositoryForDeployRequest(final DeployRequest req, final CProfile profile, final boolean autoStagingEnabled) throws Exception {
    try {
      // getting suitable repository (or null if none)
      CStageRepository stagingRepo = profileSelector.getStagingRepository(req, profile);

      // A null result means no open staging repository fits the request. Without auto staging that
      // is an error; with it, a repository is opened on the spot.
      if (stagingRepo == null) {
        if (!autoStagingEnabled) {
          // no auto-staging, but there is nothing to handle write request
          // throw exception
          throw new StagingWorkflowNotStartedException(profile, "new");
        }
        else {
          log.debug("AUTO Staging enabled, doing startStaging() on the fly");
          // `explicit=false` marks the repository as implicitly created; the open runs
          // synchronously so its id is available on the next line.
          stagingRepo = startStaging(profile, req, "Implicitly created (auto staging).", false);
        }
      }

      return stagingRepositoryManager.getRepositoryForProfile(profile, stagingRepo.getId());
    }
    catch (NoSuchRepositoryException e) {
      // A `NoSuchRepositoryException` from any step in the try, including the implicit open, is
      // rethrown as a configuration error.
      throw new StagingConfigurationException(e);
    }
  }

  @Override
  public CProfile getProfileForStagingRepository(final String repositoryId) throws ProfileMatchNotFoundException {
    log.debug("Finding profile for repository: {}", repositoryId);
    CProfile profile = stagingConfiguration.browse(new ConfigurationFunctionSupport<CProfile>()
    {
      @Override
      @Nullable
      protected CProfile doApply() throws Exception {
        // This is a two-step lookup, repository to its profile id to the profile. A miss at either
        // step yields null, which becomes `ProfileMatchNotFoundException` below.
        CStageRepository repo = findRepository(repositoryId);
        if (repo != null) {
          return findProfile(repo.getProfileId());
        }
        return null;
      }
    });

    if (profile == null) {
      throw new ProfileMatchNotFoundException("Could not find a matching staging profile for staging repository: " + repositoryId);
    }

    return profile;
  }

  //
  // Profile CRUD
  //

  @Override
  public CProfile createProfile(final CProfile profile) throws InvalidConfigurationException {
    // TODO: permission check?

    stagingConfiguration.createProfile(profile);
    // The event is posted only after `createProfile` returns; an `InvalidConfigurationException`
    // propagates and no event is sent. The same instance passed in is returned.
    eventBus.post(new StagingProfileAddedEvent(this, profile));

    return profile;
  }

  @Override
  public void deleteProfile(final String profileId) throws StagingConfigurationException, AccessDeniedException, IOException {
    log.info("Deleting profile: {}", profileId);
    // Reading through `readProfile` applies the read-permission check before deleting. The
    // repository count is then taken inside `browse`; any non-zero count makes `checkState` throw
    // `IllegalStateException` before anything is deleted or posted.
    final CProfile profile = readProfile(profileId);
    int count = stagingConfiguration.browse(new ConfigurationFunctionSupport<Integer>()
    {
      @Override
      protected Integer doApply() throws Exception {
        return getRepositoriesForProfiles(profile).size();
      }
    });
    checkState(count == 0, "Can not delete profile with repositories: %s (%s)", profile.getName(), profile.getId());

    // The removal event is posted only after the configuration delete succeeds, carrying the
    // profile read before deletion.
    stagingConfiguration.deleteProfile(profileId);

    // profile no longer found, publish event
    eventBus.post(new StagingProfileRemovedEvent(this, profile));
  }

  @Override
  public CProfile readProfile(final String profileId) throws AccessDeniedException {
    CProfile profile = stagingConfiguration.readProfile(profileId);
    // An unknown id yields null and skips the permission check entirely.
    if (profile != null) {
      // readProfile does only check read-authorization
      permissionsHelper.ensureReadAuthorized(profile);
    }
    return profile;
  }

  @Override
  public List<CProfile> listProfiles() {
    List<CProfile> result = Lists.newArrayList();

    // Profiles the current subject may not read are silently left out; the rest keep their
    // configuration order.
    for (CProfile profile : stagingConfiguration.listProfiles()) {
      try {
        permissionsHelper.ensureReadAuthorized(profile);
        result.add(profile);
      }
      catch (AccessDeniedException e) { // NOSONAR
        // never mind
      }
    }

    return result;
  }

  @Override
  public CProfile updateProfile(final CProfile profile) throws AccessDeniedException, InvalidConfigurationException {
    // TODO: permission check??
    stagingConfiguration.updateProfile(profile);
    // The argument itself is returned after the configuration update.
    return profile;
  }
}
