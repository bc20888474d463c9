/*
 * Base for tasks that run one staging operation over a list of repositories. repositoryIds must be
 * set before prepare. prepare builds one OperationSupport per ID through createOperation, checks
 * its preconditions, records its member IDs and finally marks every member as transitioning. Each
 * operation resolves its items through resolveItem, which calls the subclass's createItem. doCall
 * then calls executeOperations. It verifies every operation first, opening an activity per member,
 * then disables cancel and performs them. Each member ends with a success or failure event, a
 * stopped activity and a cleared transitioning flag. If anything throws, every operation's
 * unfinished members are reported as aborted and the exception is rethrown.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.activity.EventSeverity;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Support for implementing tasks that perform staging repository operations.
 */
public abstract class OperationTaskSupport<ReturnT>
    extends RepositoryTaskSupport<ReturnT>
{
  /**
   * Must be set before prepare, which rejects a null or empty list.
   */
  protected List<String> repositoryIds;

  protected String description;

  public void setRepositoryIds(final List<String> repositoryIds) {
    this.repositoryIds = repositoryIds;
  }

  public void setRepositoryId(final String repositoryId) {
    // Wraps the single ID in an immutable one-element list.
    setRepositoryIds(Collections.singletonList(repositoryId));
  }

  /**
   * Nullable. Subclasses pass it on, for example into the repository record and the notification
   * email when closing.
   */
  public void setDescription(final @Nullable String description) {
    this.description = description;
  }

  /**
   * An operation item.
   */
  protected static abstract class OperationItem
  {
    /**
     * Staging-configuration repository.
     */
    public final CStageRepository repository;

    /**
     * Staging-configuration profile.
     */
    public final CProfile profile;

    /**
     * Staging-configuration repository state.
     */
    public final RepositoryState state;

    /**
     * Group promotion flag.
     */
    public final boolean group;

    /**
     * Continue on failure flag.
     */
    public final boolean continueOnFailure;

    /**
     * Defaults continueOnFailure to false, so a failing item stops perform for the remaining
     * members.
     */
    protected OperationItem(final CStageRepository repository, final CProfile profile) throws Exception {
      this(repository, profile, false);
    }

    protected OperationItem(final CStageRepository repository, final CProfile profile, final boolean continueOnFailure)
        throws Exception
    {
      this.repository = repository;
      this.profile = profile;
      // valueOf throws IllegalArgumentException if the stored state string names no
      // RepositoryState constant, which fails item resolution.
      this.state = RepositoryState.valueOf(repository.getState());
      this.group = AcceptMode.GROUP.matches(profile.getMode());
      this.continueOnFailure = continueOnFailure;
    }

    public String getRepositoryId() {
      return repository.getId();
    }

    public String getProfileId() {
      return profile.getId();
    }

    /**
     * Set only through activityFinish. maybeAbort uses it to skip members whose outcome was
     * already reported.
     */
    private boolean finished = false;

    protected void finished() {
      this.finished = true;
    }

    public boolean isFinished() {
      return finished;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder(getClass().getSimpleName())
          .append("{")
          .append("id=").append(repository.getId())
          .append(", state=").append(state)
          .append(", group=").append(group)
          .append('}');
      return sb.toString();
    }
  }

  /**
   * Reads the repository and its profile inside a browse of the staging configuration. The
   * unchecked cast means createItem must return the ItemT type the calling operation expects.
   */
  protected <ItemT extends OperationItem> ItemT resolveItem(final String repositoryId) throws Exception {
    log.debug("Resolving operation item for: {}", repositoryId);
    return getStagingConfiguration().browsex(new ConfigurationFunctionSupport<ItemT>()
    {
      @Override
      protected ItemT doApply() throws Exception {
        final CStageRepository repository = getRepository(repositoryId);
        final CProfile profile = getProfile(repository.getProfileId());
        // Fails with IllegalStateException if the profile returned does not carry the ID the
        // repository refers to.
        Preconditions.checkState(profile.getId().equals(repository.getProfileId()),
            "Repository: %s profile: %s does not match: %s",
            repository.getId(), repository.getProfileId(), profile.getId());
        //noinspection unchecked
        return (ItemT) createItem(repository, profile);
      }
    });
  }

  protected abstract OperationItem createItem(final CStageRepository repository, final CProfile profile) throws Exception;

  /**
   * Staging-configuration repository operation.
   */
  protected abstract class OperationSupport<ItemT extends OperationItem>
  {
    protected final ActivityName activityName;

    protected final EventName activitySuccessEventName;

    protected final EventName activityFailureEventName;

    /**
     * Item used to obtain operation parameters.
     */
    protected final ItemT operationItem;

    /**
     * Items to operate on.
     */
    protected final List<ItemT> members;

    public OperationSupport(final @Nullable String repositoryId,
                            final ActivityName activityName, final EventName activitySuccessEventName, final EventName activityFailureEventName) throws Exception
    {
      this.activityName = activityName;
      this.activitySuccessEventName = activitySuccessEventName;
      this.activityFailureEventName = activityFailureEventName;

      // A null ID is allowed only for the promote activity. Any other activity fails the
      // checkState below.
      if (repositoryId != null) {
        this.operationItem = resolveItem(repositoryId);
        Preconditions.checkNotNull(operationItem, "Resolved null for: %s", repositoryId);
      }
      else {
        Preconditions.checkState(activityName == ActivityName.promote);
        this.operationItem = null;
      }

      // discover members
      this.members = collectMembers();

      if (log.isDebugEnabled()) {
        log.debug("{} members:", members.size());
        for (ItemT item : members) {
          log.debug("  {}", item);
        }
      }
    }

    /**
     * Collect items to operate on.
     */
    protected List<ItemT> collectMembers() throws Exception {
      // By default the only member is the item being operated on. With a null ID, under promote,
      // this list holds a single null unless overridden.
      return Collections.singletonList(operationItem);
    }

    /**
     * @return the Repository IDs for each of the items in this operation
     */
    public List<String> getMemberIds() {
      // Lists.transform gives a live view over members, and a null member maps to a null ID.
      return Lists.transform(members, new Function<ItemT, String>()
      {
        @Nullable
        @Override
        public String apply(@Nullable final ItemT input) {
          if (input != null) {
            return input.getRepositoryId();
          }
          else {
            return null;
          }
        }
      });
    }

    /**
     * Ensure that pre-conditions are met for this operation.
     */
    public void ensurePreconditions() throws Exception {
      for (ItemT item : members) {
        log.debug("Ensuring preconditions: {}", item);
        ensurePreconditions(item);
      }
    }

    protected abstract void ensurePreconditions(final ItemT item) throws Exception;

    /**
     * Set transitioning on items.
     */
    public void transitioning(final boolean b) {
      for (ItemT item : members) {
        transitioning(item, b);
      }
    }

    /**
     * Set transitioning on item.
     */
    protected void transitioning(final ItemT item, final boolean b) {
      getStagingManager().setTransitioning(item.getRepositoryId(), b);
    }

    /**
     * Start activity on item.
     */
    protected void activityBegin(final ItemT item) {
      getActivityManager().start(item.getRepositoryId(), activityName, getClientInfo());
    }

    private void maybeActivityBegin(final ItemT item) {
      try {
        // Throws IllegalStateException when no activity is running for the repository, and that
        // case starts one.
        getActivityManager().current(item.getRepositoryId());
      }
      catch (IllegalStateException e) {
        // activity not yet started
        log.debug("Activity was not already started; starting now: {}", item);
        activityBegin(item);
      }
    }

    /**
     * Finish activity on item.
     */
    protected void activityFinish(final ItemT item) {
      // Stops the activity before marking the item finished. If current throws, the item stays
      // unfinished.
      getActivityManager().current(item.getRepositoryId()).stop();
      item.finished();
    }

    protected void customizeActivitySucceededEvent(final ItemT item, final ActivityManager.EventBuilder builder) {
      // nothing
    }

    /**
     * Report activity succeeded on item.
     */
    protected void activitySucceeded(final ItemT item) {
      log.debug("Activity succeeded; member: {}", item);
      ActivityManager.EventBuilder eb = getActivityManager().current(item.getRepositoryId())
          .event(activitySuccessEventName)
          .property("id", item.getRepositoryId());
      // Subclasses can add properties after the ID and before the event is built.
      customizeActivitySucceededEvent(item, eb);
      eb.build();
      // The event is built first, then the activity is stopped and the item marked finished, then
      // transitioning is cleared.
      activityFinish(item);
      transitioning(item, false);
    }

    protected void customizeActivityFailedEvent(final ItemT item, final ActivityManager.EventBuilder builder) {
      // nothing
    }

    /**
     * Report activity failed on item.
     */
    protected void activityFailed(final ItemT item, final Object cause) {
      log.debug("Activity failed; member: {} cause: {}", item, cause);
      // The cause may be an exception or a plain message, such as "Operation aborted" from
      // maybeAbort. Either way it is stored as the cause property.
      ActivityManager.EventBuilder eb = getActivityManager().current(item.getRepositoryId())
          .event(activityFailureEventName)
          .severity(EventSeverity.NOTIFY)
          .property("id", item.getRepositoryId())
          .property("cause", cause);
      customizeActivityFailedEvent(item, eb);
      eb.build();
      activityFinish(item);
      transitioning(item, false);
    }

    /**
     * Verify items.
     */
    public void verify() throws Exception {
      log.debug("Verify");
      for (ItemT item : members) {
        // Activities start here during verify, and perform relies on them already being open.
        activityBegin(item);

        try {
          log.debug("Verifying: {}", item);
          verifyItem(item);
          // Cancellation is checked after each item, so a cancel during verify fails the current
          // item.
          ensureNotCanceled();
        }
        catch (Exception e) {
          // activity failed; rethrow to stop verify
          activityFailed(item, e);
          // Rethrowing stops verify. Later members never get an activity until maybeAbort starts
          // and fails them.
          throw e;
        }
      }
      log.debug("Verify complete");
    }

    protected abstract void verifyItem(final ItemT item) throws Exception;

    /**
     * Perform operation on items.
     */
    public void perform() throws Exception {
      log.debug("Perform");
      for (ItemT item : members) {
        try {
          performItem(item);
          activitySucceeded(item);
        }
        catch (Exception e) {
          // activity failed
          activityFailed(item, e);
          // With continueOnFailure, the failure is recorded and logged and the loop moves on to
          // the next member.
          if (item.continueOnFailure) {
            // log error but don't rethrow to continue processing other items
            log.error("Error performing operation, will continue: {}", item, e);
          }
          else {
            // re-throw to stop processing other items
            throw e;
          }
        }
      }
      log.debug("Perform complete");
    }

    protected abstract void performItem(final ItemT item) throws Exception;

    /**
     * Abort operation; ignoring errors due to cleanup.
     */
    public void maybeAbort() {
      log.debug("Aborting");
      for (ItemT item : members) {
        try {
          // Unfinished members get an activity if they lack one and are then marked failed. Any
          // error here is logged, and the loop continues.
          if (!item.isFinished()) {
            maybeActivityBegin(item);
            activityFailed(item, "Operation aborted");
          }
        }
        catch (Exception e) {
          log.warn("Failed to abort member: {}; ignoring", item, e);
        }
      }
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder(getClass().getSimpleName())
          .append("{")
          .append("activityName=").append(activityName)
          .append('}');
      return sb.toString();
    }

    /**
     * Handle failure to send notification.
     */
    protected void handleNotificationFailure(final Throwable cause) {
      // The full stack trace is logged only when debug is enabled; otherwise just the cause's text
      // is logged.
      if (log.isDebugEnabled()) {
        log.warn("Failed to send notifications; ignoring", cause);
      }
      else {
        log.warn("Failed to send notifications; ignoring: " + cause);
      }
    }
  }

  //
  // Task
  //

  protected final List<OperationSupport> operations = Lists.newArrayList();

  /**
   * Member IDs of all operations, filled by discoverOperations and used by subclasses in task
   * descriptions.
   */
  protected final List<String> memberIds = Lists.newArrayList();

  @Override
  public void prepare() throws Exception {
    // Checked here and again in doCall.
    ensureLicenseValid();

    Preconditions.checkState(repositoryIds != null, "Missing: repositoryIds");
    Preconditions.checkState(!repositoryIds.isEmpty(), "Empty: repositoryIds");

    // setup
    discoverOperations();

    // tag items as being in-progress so concurrent requests are refused
    for (OperationSupport operation : operations) {
      // Tagging happens only after every operation is discovered, so a precondition failure leaves
      // no repository marked transitioning.
      operation.transitioning(true);
    }

    prepared();
  }

  /**
   * Ensure that all operations are created, their preconditions met, and configure for execution.
   */
  protected void discoverOperations() throws Exception {
    for (String repositoryId : repositoryIds) {
      OperationSupport operation = createOperation(repositoryId);
      // A precondition failure throws out of prepare before this operation is added.
      operation.ensurePreconditions();

      operations.add(operation);

      memberIds.addAll(operation.getMemberIds());
    }
  }

  protected abstract OperationSupport createOperation(final String repositoryId) throws Exception;

  @Override
  protected ReturnT doCall() throws Exception {
    // Subclasses override doCall to return a value; this default returns null.
    ensureLicenseValid();
    executeOperations();
    // nothing returned by default
    return null;
  }

  /**
   * Verify and perform operations.
   */
  protected void executeOperations() throws Exception {
    try {
      log.debug("Executing operations");
      // Every operation is verified before any is performed.
      for (OperationSupport operation : operations) {
        operation.verify();
        ensureNotCanceled();
      }
      // NOTE: Once the verification steps are complete nothing is to be canceled.  There is no way to undo what has been done.
      disableCancel();
      for (OperationSupport operation : operations) {
        operation.perform();
      }
      log.debug("Executed all operations");
    }
    catch (Exception e) {
      // verification or perform failed; abort items on a best-effort basis
      log.warn("One or more operations failed; aborting: " + e);
      // Abort runs over all operations, including ones already performed. Finished members are
      // skipped inside maybeAbort.
      for (OperationSupport operation : operations) {
        try {
          operation.maybeAbort();
        }
        catch (Exception x) {
          log.warn("Failed to abort operation: {}; ignoring", operation, x);
        }
      }

      // re-throw to trigger failure behavior
      throw e;
    }
  }
}
