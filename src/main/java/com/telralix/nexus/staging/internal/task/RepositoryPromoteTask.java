/*
 * Promotes a set of closed or group staging repositories together into one new group repository
 * owned by a promotion profile. Instead of one operation per id, discoverOperations builds a
 * single PromoteOperation that covers all ids, and prepare requires the promotion profile id to be
 * set. perform first creates the group record and Nexus group, marks the group id transitioning
 * and starts a group activity. It then runs the base per-member flow, which marks each member
 * promoted under the group. Afterwards it posts a creation event, moves the group to its staged
 * state, records a group-created event naming every member and clears the transitioning flag.
 * doCall returns the new group record.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.events.StagingRepositoryCreatedEvent;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.email.EmailWalkerFilter;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;

@Named
public class RepositoryPromoteTask
    extends OperationTaskSupport<CStageRepository>
{
  // XXX: Maybe replace with @TaskParameter on fields directly

  private String promotionProfileId;

  /**
   * When non-empty, createGroup records this value as a "userId" condition on the new group
   * record; ipAddress is recorded likewise as an "ip" condition.
   */
  @Deprecated
  private String userId;

  @Deprecated
  private String ipAddress;

  public void setPromotionProfileId(String promotionProfileId) {
    this.promotionProfileId = promotionProfileId;
  }

  @Deprecated
  public void setUserId(@Nullable final String userId) {
    this.userId = userId;
  }

  @Deprecated
  public void setIpAddress(@Nullable final String ipAddress) {
    this.ipAddress = ipAddress;
  }

  @Override
  public String getTaskDescription() {
    return String.format("Promoting staging repositories: %s", memberIds);
  }

  /**
   * A promote operation item.
   */
  private class PromoteItem
      extends OperationItem
  {
    /**
     * The target Nexus repository of the promoted item.
     */
    public final Repository targetRepository;

    /**
     * The target repository is fetched directly by id, with no existence check.
     */
    private PromoteItem(final CStageRepository repository, final CProfile profile) throws Exception {
      super(repository, profile);
      targetRepository = getRepositoryRegistry().getRepository(repository.getId());
    }
  }

  @Override
  protected OperationItem createItem(final CStageRepository stageRepository, final CProfile profile)
      throws Exception
  {
    return new PromoteItem(stageRepository, profile);
  }

  /**
   * Assigned only in discoverOperations; getGroupRepositoryId and doCall dereference it, so they
   * need discovery to have run first.
   */
  private PromoteOperation operation;

  @Override
  protected void discoverOperations() throws Exception {
    // Preconditions for all members are checked before the operation is registered, so a failing
    // member stops the whole promotion before any group is created.
    operation = new PromoteOperation();
    operation.ensurePreconditions();
    operations.add(operation);
    // The operation's member ids feed memberIds, which getTaskDescription formats.
    memberIds.addAll(operation.getMemberIds());
  }

  @Override
  protected OperationSupport createOperation(final String repositoryId) throws Exception {
    // discoverOperations is overridden above and never calls this factory.
    throw new Error("unused");
  }

  public String getGroupRepositoryId() {
    return operation.groupRepositoryId;
  }

  /**
   * A promote operation specialization.
   */
  private class PromoteOperation
      extends OperationSupport<PromoteItem>
  {
    private final CProfile promotionProfile;

    private CStageRepository promotionRepository;

    private String groupRepositoryId;

    private GroupRepository groupRepository;

    /**
     * No single repository id is passed; the members come from repositoryIds through
     * collectMembers.
     */
    public PromoteOperation() throws Exception {
      super(null,
          ActivityName.promote,
          EventName.repositoryPromoted,
          EventName.repositoryPromoteFailed);
      // The profile is read inside browsex. The group id is then derived from the profile id by
      // the id builder, so each promotion gets a fresh id for its profile.
      promotionProfile = getStagingConfiguration().browsex(new ConfigurationFunctionSupport<CProfile>()
      {
        @Override
        protected CProfile doApply() throws Exception {
          return getProfile(promotionProfileId);
        }
      });
      groupRepositoryId = getIdBuilder().nextId(promotionProfile.getId());
    }

    @Override
    protected List<PromoteItem> collectMembers() throws Exception {
      List<PromoteItem> members = Lists.newArrayList();
      // Every requested id is resolved through createItem, which always yields a PromoteItem,
      // making the cast hold.
      for (String repositoryId : repositoryIds) {
        PromoteItem item = (PromoteItem) resolveItem(repositoryId);
        members.add(item);
      }
      return members;
    }

    @Override
    protected void ensurePreconditions(final PromoteItem member) throws Exception {
      // Group state is accepted as well as closed, so an existing promotion group can itself be
      // promoted. The member's profile must also share the promotion profile's repository type.
      Preconditions.checkState(member.state.matches(RepositoryState.closed, RepositoryState.group),
          "Repository: %s has invalid state: %s", member.getRepositoryId(), member.state);
      Preconditions.checkState(promotionProfile.getRepositoryType().equals(member.profile.getRepositoryType()),
          "Profile mismatch between staging repository and target promotion profile; repository: %s has profile: %s, required profile: %s",
          member.getRepositoryId(),
          member.profile.getRepositoryType(),
          promotionProfile.getRepositoryType());
      getPermissionsHelper().ensurePromoteAuthorized(member.repository);
    }

    @Override
    protected void verifyItem(final PromoteItem member) throws Exception {
      // The member's promote rule sets are evaluated against the promoted target state; a failing
      // rule stops the member's promotion.
      getRulesHelper().evaluate(
          member.profile,
          member.repository,
          RepositoryState.promoted,
          member.profile.getPromoteRuleSets());
    }

    @Override
    public void perform() throws Exception {
      // The group must exist before the members are processed, because performItem sets each
      // member's parent id to it.
      createGroup();

      // establish transitioning now
      getStagingManager().setTransitioning(groupRepositoryId, true);
      final ActivityManager.ActivityRecorder activity = getActivityManager().start(
          groupRepositoryId, ActivityName.group, getClientInfo());

      // The base perform runs the per-member flow, including verifyItem and performItem for each
      // member.
      super.perform();

      getEventBus().post(
          new StagingRepositoryCreatedEvent(this, promotionProfile, groupRepository.getId(), true));

      // move state to final
      getStagingRepositoryManager().setRepositoryGroupStaged(promotionProfile, groupRepositoryId);
      final ActivityManager.EventBuilder event = activity.event(EventName.repositoryGroupCreated);

      // The event gets one "member" property per promoted member, for example two properties for
      // two members.
      for (PromoteItem item : members) {
        event.property("member", item.repository.getId());
      }
      event.build();
      activity.stop();
      getStagingManager().setTransitioning(groupRepositoryId, false);
    }

    private void createGroup() throws Exception {
      log.debug("Creating group for profile: {}", promotionProfile.getName());
      promotionRepository = new CStageRepository();
      promotionRepository.setProfileId(promotionProfile.getId());
      // The group starts in the group state, and its created and updated dates share one
      // timestamp.
      repositoryState(promotionRepository, RepositoryState.group);
      promotionRepository.setId(groupRepositoryId);
      promotionRepository.setDescription(description);
      final long now = System.currentTimeMillis();
      promotionRepository.setCreated(new Date(now));
      promotionRepository.setUpdated(new Date(now));
      if (!StringUtils.isEmpty(userId)) {
        promotionRepository.addCondition(condition("userId", userId));
      }
      if (!StringUtils.isEmpty(ipAddress)) {
        promotionRepository.addCondition(condition("ip", ipAddress));
      }
      // The Nexus group is created from the requested ids before the new record is added to the
      // configuration.
      groupRepository = getStagingRepositoryManager().createCurrentRepositoryGroupForProfile(
          promotionProfile, promotionRepository, repositoryIds);

      getStagingConfiguration().applyx(new ConfigurationFunctionSupport<Object>()
      {
        @Override
        protected Object doApply() throws Exception {
          config.addRepository(promotionRepository);
          return null;
        }
      });
    }

    private CCondition condition(String type, String value) {
      CCondition result = new CCondition();
      result.setType(type);
      result.setValue(value);
      return result;
    }

    @Override
    protected void performItem(final PromoteItem member) throws Exception {
      getStagingConfiguration().applyx(new ConfigurationFunctionSupport<Object>()
      {
        @Override
        protected Object doApply() throws Exception {
          // move state to promoted
          // track down to group to revert it at drop/delete
          final CStageRepository item = findRepository(member.getRepositoryId());
          if (item != null) {
            item.setUpdated(now());
            item.setState(RepositoryState.promoted.name());
            item.setParentId(promotionRepository.getId());
          }
          return null;
        }
      });

      // optional notify
      try {
        // As with drop, an email failure is passed to handleNotificationFailure after the state
        // change has been saved.
        sendNotifications(member);
      }
      catch (Exception e) {
        handleNotificationFailure(e);
      }
    }

    private void sendNotifications(final PromoteItem member) throws Exception {
      // Members that are themselves groups get no promotion email.
      if (member.group) {
        return;
      }

      // TODO: Why not to support notifications outside of NX? Probably need to support perhaps a callback method in interface

      List<StagingArtifactItem> items = listRepositoryItems(
          member.targetRepository, new EmailWalkerFilter()
      );

      // The email lists only the artifacts that EmailWalkerFilter lets through from the member's
      // Nexus repository.
      getEmailer().sendPromotionComplete(
          promotionProfile,
          description,
          items,
          member.repository,
          groupRepository,
          getClientInfo()
      );
    }

    @Override
    protected void customizeActivitySucceededEvent(final PromoteItem member, final ActivityManager.EventBuilder event) {
      // Adds the group id to each member's success event, so the activity record shows where the
      // member went.
      event.property("group", groupRepositoryId);
    }
  }

  @Override
  public void prepare() throws Exception {
    // The profile id is checked before base preparation, which leads to discoverOperations loading
    // that profile.
    Preconditions.checkState(promotionProfileId != null, "Missing: promotionProfileId");
    super.prepare();
  }

  @Override
  protected CStageRepository doCall() throws Exception {
    // The base result is discarded; the caller receives the group record built in createGroup
    // instead.
    super.doCall();
    return operation.promotionRepository;
  }
}
