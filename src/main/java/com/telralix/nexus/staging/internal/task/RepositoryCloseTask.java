/*
 * Closes open staging repositories. Each requested ID becomes a CloseOperation with a single
 * CloseItem, which also looks up the matching repository in the repository registry. Preconditions
 * require the open state and close permission. Verify evaluates the profile's close rule sets with
 * closed as the target state. Perform marks the repository staged and updates its stored record
 * with the time, description and closed state. It then posts a closed event and a batch event of
 * its items, and emails a notification. A failed notification is logged without failing the close.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.events.StagingRepositoryClosedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryItemBatchEventAdded;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.List;

import javax.inject.Named;

import org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Close staging repository(s).
 */
@Named
public class RepositoryCloseTask
    extends OperationTaskSupport<Void>
{
  private class CloseOperation
      extends OperationSupport<CloseItem>
  {
    public CloseOperation(final String repositoryId) throws Exception {
      // Ties this operation to the close activity and to its closed and close-failed events.
      super(repositoryId, ActivityName.close, EventName.repositoryClosed, EventName.repositoryCloseFailed);
    }

    @Override
    protected void ensurePreconditions(final CloseItem member) throws Exception {
      // Only repositories in the open state may be closed; anything else fails prepare.
      Preconditions.checkState(member.state.matches(RepositoryState.open), "Repository: %s has invalid state: %s", member.getRepositoryId(),
          member.state);

      getPermissionsHelper().ensureCloseAuthorized(member.repository);
    }

    @Override
    protected void verifyItem(final CloseItem member) throws Exception {
      // A rule failure throws, which fails verify and aborts the whole task before anything is
      // performed.
      getRulesHelper().evaluate(member.profile, member.repository, RepositoryState.closed, member.profile.getCloseRuleSets());
    }

    @Override
    protected void performItem(final CloseItem member) throws Exception {
      log.debug("Closing: {}", member);
      // Marks the repository staged before the stored record is changed to closed.
      getStagingRepositoryManager().setRepositoryStaged(member.profile, member.getRepositoryId());
      getStagingConfiguration().applyx(new ConfigurationFunctionSupport<Object>()
      {
        @Override
        protected Object doApply() throws Exception {
          CStageRepository item = getRepository(member.getRepositoryId());

          // update other state
          item.setUpdated(now());
          // description comes from setDescription and may be null.
          maybeSetDescription(item, description);
          repositoryState(item, RepositoryState.closed);

          return null;
        }
      });
      getEventBus().post(new StagingRepositoryClosedEvent(this, member.profile, member.getRepositoryId()));
      // The item listing is taken once and reused for the batch event and the email.
      List<StagingArtifactItem> stagedItems = listRepositoryItems(member.targetRepository);
      getEventBus().post(new StagingRepositoryItemBatchEventAdded(member.targetRepository, listItems(stagedItems)));
      // Catching here lets the item still count as succeeded when sending mail fails.
      try {
        sendNotifications(member, stagedItems);
      }
      catch (Exception e) {
        handleNotificationFailure(e);
      }
    }

    /**
     * Send notifications.
     */
    private void sendNotifications(final CloseItem member, final List<StagingArtifactItem> stagedItems) {
      // build a copy of stagedItems without metadata and hashes
      List<StagingArtifactItem> filtered = Lists.newArrayListWithExpectedSize(stagedItems.size());
      for (StagingArtifactItem item : stagedItems) {
        // Maven metadata and checksum files are left out, so the email lists only artifacts.
        if (!M2ArtifactRecognizer.isMetadata(item.getPath())
            && !M2ArtifactRecognizer.isChecksum(item.getPath())) {
          filtered.add(item);
        }
      }
      getEmailer().sendStagingComplete(member.profile, description, filtered, member.repository, getClientInfo());
    }
  }

  @Override
  public String getTaskDescription() {
    // memberIds is filled during prepare, so before then the list shows empty.
    return String.format("Closing staging repositories: %s", memberIds);
  }

  private class CloseItem
      extends OperationItem
  {
    public final Repository targetRepository;

    private CloseItem(final CStageRepository repository, final CProfile profile) throws Exception {
      super(repository, profile);
      // Looked up by the staging repository's ID when the item is created during resolveItem.
      targetRepository = getRepositoryRegistry().getRepository(repository.getId());
    }
  }

  @Override
  protected OperationItem createItem(final CStageRepository repository, final CProfile profile) throws Exception {
    return new CloseItem(repository, profile);
  }

  @Override
  protected OperationSupport createOperation(final String repositoryId) throws Exception {
    return new CloseOperation(repositoryId);
  }
}
