/*
 * Drops staging repositories, one DropOperation per requested repository id. Each operation
 * rejects promoted repositories and unauthorized callers, then performs the drop. If the Nexus
 * repository still exists, it first releases any group members back to closed and, for
 * repositories that were not released, announces the removal of their items. It then drops the
 * repository, stops and deletes its activity, removes its configuration entry, posts a dropped
 * event and optionally sends an email. The activity and transitioning hooks are overridden so that
 * a drop on a repository whose activity is already running joins that activity instead of starting
 * its own.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.events.StagingRepositoryDroppedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryItemBatchEventRemoved;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.activity.EventSeverity;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Staging repositories DROP task.
 */
@Named
public class RepositoryDropTask
    extends OperationTaskSupport<Void>
{
  // XXX: Maybe replace with a @TaskParameter annotation on field directly
  private boolean notify = true;

  /**
   * When set, performItem drops the repository's parent, and recursively that parent's parents,
   * before the repository itself.
   */
  @Deprecated
  private boolean recursive;

  // XXX: Maybe replace with a @TaskParameter annotation on field directly
  public void setNotify(final boolean notify) {
    this.notify = notify;
  }

  @Deprecated
  public void setRecursive(final boolean recursive) {
    this.recursive = recursive;
  }

  @Override
  public String getTaskDescription() {
    return String.format("Dropping staging repositories: %s", memberIds);
  }

  /**
   * A drop operation item.
   */
  private class DropItem
      extends OperationItem
  {
    /**
     * The target Nexus repository for this repository; null if doesn't exist any longer.
     */
    @Nullable
    final Repository targetRepository;

    /**
     * The target is looked up only if the registry still knows the id, so a repository already
     * gone from Nexus yields null instead of failing the lookup; performItem then skips the detach
     * and item-removal steps.
     */
    private DropItem(final CStageRepository repository, final CProfile profile) throws Exception {
      super(repository, profile, true);
      if (getRepositoryRegistry().repositoryIdExists(repository.getId())) {
        targetRepository = getRepositoryRegistry().getRepository(repository.getId());
      }
      else {
        targetRepository = null;
      }
    }
  }

  @Override
  protected OperationItem createItem(final CStageRepository stageRepository, final CProfile profile)
      throws Exception
  {
    return new DropItem(stageRepository, profile);
  }

  /**
   * A drop operation specialization.
   */
  private class DropOperation
      extends OperationSupport<DropItem>
  {
    public DropOperation(final String repositoryId) throws Exception {
      super(repositoryId,
          ActivityName.drop,
          EventName.repositoryDropped,
          EventName.repositoryDropFailed);
    }

    @Override
    protected void ensurePreconditions(final DropItem member) throws Exception {
      // Only the promoted state blocks a drop; every other state passes, and the permission check
      // runs after it.
      Preconditions.checkState(!member.state.matches(RepositoryState.promoted),
          "Repository: %s has invalid state: %s", member.getRepositoryId(), member.state);
      getPermissionsHelper().ensureDropAuthorized(member.repository);
    }

    @Override
    protected void transitioning(final DropItem member, boolean transitioning) {
      // When the staging manager already records this repository as transitioning, the flag is
      // left untouched. The base handling runs only when no transition is recorded.
      boolean activityRunning = getStagingManager().isTransitioning(member.getRepositoryId());

      if (!activityRunning) {
        super.transitioning(member, transitioning);
      }
    }

    @Override
    protected void activityBegin(final DropItem member) {
      // The catch treats an IllegalStateException from current as meaning no activity is running.
      // Only then is a new activity begun through the base class; otherwise the running one is
      // reused.
      try {
        getActivityManager().current(member.getRepositoryId());
      }
      catch (IllegalStateException e) {
        super.activityBegin(member);
      }
    }

    @Override
    protected void activitySucceeded(final DropItem member) {
      // This replaces the base success handling entirely and only clears the transitioning flag.
      getStagingManager().setTransitioning(member.getRepositoryId(), false);
    }

    @Override
    protected void verifyItem(final DropItem member) throws Exception {
      // nothing to do when dropping :-)
    }

    @Override
    protected void performItem(final DropItem member) throws Exception {
      log.info("Dropping: {}", member);

      // With recursion on, the parent is resolved to its own DropItem and fully dropped, including
      // its notifications, before this member.
      if (recursive && member.repository.getParentId() != null) {
        // run task for parent
        DropItem parent = (DropItem) resolveItem(member.repository.getParentId());
        performItem(parent);
      }

      if (member.targetRepository != null) {
        // Group members are detached before the group itself is dropped, so none is left with a
        // parent id pointing at a removed group.
        maybeDetachMembers(member.targetRepository);

        // Released repositories are dropped without posting the batch item-removal event; every
        // other state posts the full item list.
        if (!member.state.matches(RepositoryState.released)) {
          List<StagingArtifactItem> items = listRepositoryItems(member.targetRepository);
          getEventBus().post(
              new StagingRepositoryItemBatchEventRemoved(
                  member.targetRepository, listItems(items))
          );
        }
      }

      getStagingRepositoryManager().dropStageRepository(member.profile, member.getRepositoryId());

      // The activity is fetched and stopped before delete removes it, since current would no
      // longer find it afterwards.
      getActivityManager().current(member.getRepositoryId()).stop();

      // FIXME: Remove activity but allow for any final event processing by other components ???
      getActivityManager().delete(member.getRepositoryId());

      getStagingConfiguration().applyx(new ConfigurationFunctionSupport<Object>()
      {
        @Override
        protected Object doApply() throws Exception {
          deleteRepository(member.getRepositoryId());
          return null;
        }
      });

      getEventBus().post(new StagingRepositoryDroppedEvent(this, member.profile, member.getRepositoryId()));

      // optional notify

      try {
        // By this point the repository is already gone, so a failing email is passed to
        // handleNotificationFailure rather than propagated from performItem.
        sendNotifications(member);
      }
      catch (Exception e) {
        handleNotificationFailure(e);
      }
    }

    private void sendNotifications(final DropItem member) {
      if (!notify) {
        return;
      }
      getEmailer().sendDropped(member.profile, description, member.repository, getClientInfo());
    }

    /**
     * If target repository is a group, detach its members from it and reset the state of
     * promoted staging repository's to CLOSED.
     */
    private void maybeDetachMembers(final Repository repository) throws Exception {
      // For a non-group repository the facet adapter yields null, and there is nothing to detach.
      GroupRepository group = repository.adaptToFacet(GroupRepository.class);
      if (group == null) {
        return;
      }

      for (final String memberId : group.getMemberRepositoryIds()) {
        // Each member gets its own demote activity, which the finally block stops whether or not
        // the demotion succeeded.
        getActivityManager().start(memberId, ActivityName.demote, getClientInfo());
        try {
          getStagingConfiguration().applyx(new ConfigurationFunctionSupport<Object>()
          {
            @Override
            protected Object doApply() throws Exception {
              final CStageRepository item = getRepository(memberId);
              item.setUpdated(now());
              item.setParentId(null);
              // The member goes back to closed with no parent, undoing what promotion set on it.
              repositoryState(item, RepositoryState.closed);
              return null;
            }
          });
          getActivityManager().current(memberId)
              .event(EventName.repositoryDemoted)
              .property("id", memberId)
              .property("group", group.getId())
              .build();
        }
        catch (Exception e) {
          // A failure is recorded as a demote-failed event with NOTIFY severity and then rethrown,
          // which ends the loop and leaves the remaining members attached.
          getActivityManager().current(memberId)
              .event(EventName.repositoryDemoteFailed)
              .severity(EventSeverity.NOTIFY)
              .property("id", memberId)
              .property("cause", e)
              .build();
          throw e;
        }
        finally {
          getActivityManager().current(memberId).stop();
        }
      }
    }
  }

  @Override
  protected DropOperation createOperation(final String repositoryId) throws Exception {
    // One operation is built per repository id being dropped.
    return new DropOperation(repositoryId);
  }
}
