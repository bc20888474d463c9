/*
 * Releases staging repositories through the OperationSupport flow, keeping group members ahead of
 * their groups. A ReleaseItem is built per staging record: it gathers the record's conditions as
 * properties, looks up the source repository and, for non-groups, a hosted target repository that
 * must accept the source. ReleaseOperation checks states and permissions and evaluates the promote
 * rule sets. Its performItem copies a non-group's contents into the target, marks the record
 * released, sends mail, then takes the source out of service and removes it from every group
 * holding it. When autoDrop is set, each released repository is then dropped by a fresh drop task,
 * which logs the completed activity in place of this operation.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.StagingUtils;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.email.EmailWalkerFilter;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.task.walker.BlendInRepositoryWalkerProcessor;
import com.telralix.nexus.staging.internal.task.walker.FlatArtifactListRepositoryWalkerProcessor;
import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.lang.StringUtils;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.maven.metadata.operations.VersionComparator;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.LocalStatus;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Staging Release task component.
 */
@Named
public class RepositoryReleaseTask
    extends OperationTaskSupport<Void>
{

  /**
   * Injected through setDropTaskProvider; each auto-drop calls get() so a separate
   * RepositoryDropTask is configured per released repository.
   */
  private Provider<RepositoryDropTask> dropTaskProvider;

  /**
   * When not blank this overrides the profile's promote target for every non-group item; null or
   * blank falls back to the profile.
   */
  @Deprecated
  private String targetRepositoryId;

  /**
   * When true, performItem ends by dropping the repository and activitySucceeded skips completing
   * the activity.
   */
  private boolean autoDrop;

  @Inject
  public void setDropTaskProvider(final Provider<RepositoryDropTask> dropTaskProvider) {
    this.dropTaskProvider = checkNotNull(dropTaskProvider);
  }

  @Deprecated
  public RepositoryReleaseTask setTargetRepositoryId(final @Nullable String targetRepositoryId) {
    this.targetRepositoryId = targetRepositoryId;
    return this;
  }

  public RepositoryReleaseTask setAutoDrop(final boolean autoDrop) {
    this.autoDrop = autoDrop;
    return this;
  }

  @Override
  public String getTaskDescription() {
    return String.format("Releasing staging repositories: %s", memberIds);
  }

  /**
   * Constructing one resolves the repositories at once, so a missing, incompatible or non-hosted
   * target fails with IllegalStateException before any work starts.
   */
  private class ReleaseItem
      extends OperationItem
  {

    /**
     * Keys are condition types with the "staging." prefix, so a condition of type "x" with value
     * "1" becomes "staging.x" = "1"; passed to the copy processor in copyItems.
     */
    public final Map<String, String> properties;

    public final Repository sourceRepository;

    /**
     * Null for groups; getTargetId and copyItems must not be used on a group item.
     */
    public final Repository targetRepository;

    private static final String PROPERTY_PREFIX = "staging.";

    private ReleaseItem(final CStageRepository repository,
                        final CProfile profile)
        throws Exception
    {
      super(repository, profile);

      // build the properties map
      this.properties = buildProperties(repository);

      // Looked up by the staging record's own id, which is also the repository id in the registry.
      this.sourceRepository = getRepositoryRegistry().getRepository(repository.getId());

      // Groups have no target repository
      if (!this.group) {
        // resolveTargetId takes targetRepositoryId unless blank, otherwise the profile's promote
        // target, and fails if neither is set or the id equals "_NONE_".
        this.targetRepository = getRepositoryRegistry().getRepository(resolveTargetId());
        checkState(isCompatible(sourceRepository, targetRepository), "Repository: %s is not compatible with target repository: %s", sourceRepository, targetRepository);
      }
      else {
        this.targetRepository = null;
      }
    }

    /**
     * System conditions go in first and user conditions second, so a user condition of the same
     * type replaces the system value.
     */
    private Map<String, String> buildProperties(final CStageRepository model) {
      Map<String, String> result = Maps.newHashMap();
      for (CCondition c : model.getConditions()) {
        result.put(PROPERTY_PREFIX + c.getType(), c.getValue());
      }
      for (CCondition c : model.getUserConditions()) {
        result.put(PROPERTY_PREFIX + c.getType(), c.getValue());
      }
      // ImmutableMap.copyOf rejects null values with NullPointerException, so a condition with a
      // null value stops item creation.
      return ImmutableMap.copyOf(result);
    }

    /**
     * Resolve target repository ID from profile or task configuration.
     */
    private String resolveTargetId() {
      // the task configuration wins over the profile when it is not blank
      String targetId = StringUtils.defaultIfBlank(targetRepositoryId, profile.getPromoteTargetRepository());

      // Ensure we have one
      checkState(targetId != null, "Profile missing target repository and task missing targetRepositoryId");
      // Should never have the magic non-repo
      checkState(!"_NONE_".equals(targetId), "Target repository id resolved to: %s (NO_PROMOTION_REPO)", "_NONE_");

      return targetId;
    }

    /**
     * True only when the target accepts the source's content and offers the hosted facet; a proxy
     * or group target returns false.
     */
    private boolean isCompatible(final Repository source, final Repository target) {
      // Target of the release must be hosted, and compatible.
      if (!target.isCompatible(source) || !target.getRepositoryKind().isFacetAvailable(HostedRepository.class)) {
        return false;
      }
      return true;
    }

    /**
     * Target ID of this item.
     */
    public String getTargetId() {
      // Throws NullPointerException with this message for group items, whose target is null.
      return checkNotNull(targetRepository, "Target repository is not available").getId();
    }
  }

  @Override
  protected ReleaseItem createItem(final CStageRepository repository,
                                   final CProfile profile)
      throws Exception
  {
    return new ReleaseItem(repository, profile);
  }

  @Override
  protected OperationSupport createOperation(final String repositoryId) throws Exception {
    return new ReleaseOperation(repositoryId);
  }

  /**
   * Each instance is tied to the repository id it was created for; operationItem is the item for
   * that id, and its profile supplies rule sets and mail settings for all members.
   */
  private class ReleaseOperation
      extends OperationSupport<ReleaseItem>
  {
    public ReleaseOperation(final String repositoryId) throws Exception {
      super(repositoryId, ActivityName.release, EventName.repositoryReleased, EventName.repositoryReleaseFailed);
    }

    @Override
    protected List<ReleaseItem> collectMembers() throws Exception {
      // collect the items in order such that group members come before their groups
      return collectMembers(Lists.<ReleaseItem>newArrayList(), operationItem);
    }

    /**
     * Add all the member items to provided collection before adding source item, returns provided collection.
     */
    private List<ReleaseItem> collectMembers(final List<ReleaseItem> collected, final ReleaseItem source)
        throws Exception
    {
      // Depth-first recursion: for group G with members A and B the list becomes [A, B, G], and a
      // nested group's members precede that nested group.
      if (source.group) {
        // If this is a group, we need to add its members first
        log.debug("Including members from: {}", source.getRepositoryId());

        List<Repository> members = source.sourceRepository.adaptToFacet(GroupRepository.class).getMemberRepositories();
        for (Repository member : members) {
          // The cast holds because createItem only builds ReleaseItem instances.
          ReleaseItem memberItem = (ReleaseItem) resolveItem(member.getId());
          collectMembers(collected, memberItem);
        }
      }
      collected.add(source);

      return collected;
    }

    private void ensureRepositoryStateMatches(final ReleaseItem item, final RepositoryState... states) {
      checkState(item.state.matches(states), "Repository: %s has invalid state: %s", item.getRepositoryId(), item.state);
    }

    @Override
    public void ensurePreconditions() throws Exception {
      // The root item alone needs release permission and must be closed or a group; members may
      // also be promoted.
      getPermissionsHelper().ensureReleaseAuthorized(operationItem.repository);
      ensureRepositoryStateMatches(operationItem, RepositoryState.closed, RepositoryState.group);
      super.ensurePreconditions();
    }

    @Override
    protected void ensurePreconditions(final ReleaseItem member) throws Exception {
      // Members already promoted are allowed here, unlike the root item.
      ensureRepositoryStateMatches(member, RepositoryState.closed, RepositoryState.promoted, RepositoryState.group);
    }

    @Override
    protected void verifyItem(final ReleaseItem member) throws Exception {
      // Skip all groups
      if (member.group) {
        return;
      }

      // Rules use the member's own profile and repository but the root item's promote rule sets,
      // so members in a group are checked against the group's profile rules.
      getRulesHelper().evaluate(member.profile, member.repository, RepositoryState.released, operationItem.profile.getPromoteRuleSets());
    }

    @Override
    protected void activitySucceeded(final ReleaseItem member) {
      // If we are auto-dropping then the activity is not completed here;
      // the dropping operation will log the completed activity

      if (!autoDrop) {
        super.activitySucceeded(member);
      }
      else {
        // Even though we are skipping the activity completed, we can assert it is no longer transitioning
        checkState(!getStagingManager().isTransitioning(member.getRepositoryId()),
            "Auto-dropped repository did not finish transitioning: %s", member);
      }
    }

    @Override
    protected void performItem(final ReleaseItem member) throws Exception {
      log.debug("Releasing: {}", member);

      // Copy only if it is not a group (groups do not require it)
      if (!member.group) {
        // Guaranteed by the ReleaseItem constructor for non-groups; the check guards the copy
        // below.
        checkState(member.targetRepository != null);
        // Copying comes before the state change, so an exception here leaves the record
        // unreleased.
        copyItems(member);
      }

      // Update the repository
      getStagingConfiguration().applyx(new ConfigurationFunctionSupport<Object>()
      {
        @Override
        protected Object doApply() throws Exception {
          // Runs inside the staging configuration function, so the record is reloaded by id and
          // the changes are stored as one update.
          CStageRepository item = getRepository(member.getRepositoryId());
          item.setUpdated(now());
          repositoryState(item, RepositoryState.released);
          maybeSetDescription(item, description);

          return null;
        }
      });

      // Send notifications, disable and save config
      try {
        sendNotifications(member);
      }
      catch (Exception e) {
        // A mail failure is passed to handleNotificationFailure and does not stop the source from
        // being disabled below.
        handleNotificationFailure(e);
      }

      // Disable the source
      member.sourceRepository.setName(member.getRepositoryId() + " (staging: released)");
      // The renamed source is hidden from browsing, indexing and search and set out of service,
      // since its content now lives in the target.
      member.sourceRepository.setExposed(false);
      member.sourceRepository.setBrowseable(false);
      member.sourceRepository.setIndexable(false);
      member.sourceRepository.setSearchable(false);
      member.sourceRepository.setLocalStatus(LocalStatus.OUT_OF_SERVICE);

      // Remove the source from any groups
      for (GroupRepository group : getRepositoryRegistry().getGroupsOfRepository(member.sourceRepository)) {
        // Removing membership keeps groups from serving the released staging content.
        group.removeMemberRepositoryId(member.getRepositoryId());
      }

      // Persists the name, flags, local status and group changes made above; maybeDrop runs only
      // after this save.
      getNexusConfiguration().saveConfiguration();

      maybeDrop(member);
    }

    /**
     * Attempt to copy items from the source to the target.
     */
    private void copyItems(final ReleaseItem member) {
      log.debug("Copying items from: {} to: {}", member.getRepositoryId(), member.getTargetId());

      // record one event for copying all items
      getActivityManager().current(operationItem.getRepositoryId()).event(EventName.copyItems)
          .property("source", member.getRepositoryId())
          .property("target", member.getTargetId())
          .build();

      // Walks the source from "/", skipping files StagingUtils marks as ignored and not descending
      // into top-level collections whose path starts with "/." such as "/.meta".
      DefaultWalkerContext ctx = new DefaultWalkerContext(
          member.sourceRepository,
          new ResourceStoreRequest("/"),
          new WalkerFilter()
          {
            @Override
            public boolean shouldProcess(WalkerContext context, StorageItem item) {
              return !StagingUtils.shouldIgnoreFile(item.getPath());
            }

            @Override
            public boolean shouldProcessRecursively(WalkerContext context, StorageCollectionItem item) {
              return !item.getPath().startsWith("/.");
            }
          }
      );

      // The processor writes each visited item into the target together with the staging
      // properties and counts what it copies.
      BlendInRepositoryWalkerProcessor processor = new BlendInRepositoryWalkerProcessor(member.targetRepository, member.properties);
      ctx.getProcessors().add(processor);

      // Sets copy order: when both paths parse as GAVs the lower version goes first (1.0 before
      // 1.1); an artifact goes before a non-artifact file; everything else, including two
      // artifacts of one version, is ordered by item name.
      ctx.setItemComparator(new Comparator<StorageItem>()
      {
        @Override
        public int compare(final StorageItem item1, final StorageItem item2) {
          // The facet is resolved on every comparison; a null result means the source is not a
          // Maven repository and only name order applies.
          MavenRepository repo = member.sourceRepository.adaptToFacet(MavenRepository.class);
          if (repo != null) {
            GavCalculator calc = repo.getGavCalculator();
            Gav gav1 = calc.pathToGav(item1.getPath());
            Gav gav2 = calc.pathToGav(item2.getPath());
            if (gav1 != null && gav2 != null) {
              final int order = new VersionComparator().compare(gav1.getVersion(), gav2.getVersion());
              if (order != 0) {
                return order;
              }
            }
            else if (gav1 != null || gav2 != null) {
              // artifacts before other files, so that the order stays transitive
              return gav1 != null ? -1 : 1;
            }
          }
          // Falls back to name order for non-Maven sources, artifacts of one version and other files.
          return item1.getName().compareTo(item2.getName());
        }
      });

      getWalker().walk(ctx);

      log.debug("Copied {} items", processor.getCount());
    }

    /**
     * Send notifications for all items in repository.
     */
    private void sendNotifications(final ReleaseItem member) {
      // Groups have no target and no copied content, so no promotion mail is sent for them.
      if (member.group) {
        // Do not notify for groups
        return;
      }

      log.debug("Sending notifications for: {}", member);

      // Walk the repository and collect all the artifacts.
      WalkerContext context = new DefaultWalkerContext(member.sourceRepository, new ResourceStoreRequest("/"), new EmailWalkerFilter());
      // Collects the artifacts accepted by EmailWalkerFilter from the source, which still holds
      // its content at this point.
      FlatArtifactListRepositoryWalkerProcessor processor = new FlatArtifactListRepositoryWalkerProcessor();
      context.getProcessors().add(processor);
      getWalker().walk(context);

      List<StagingArtifactItem> items = processor.getArtifacts();

      // The mail uses the root item's profile and the operation description, while repository and
      // target come from the member.
      getEmailer().sendPromotionComplete(
          operationItem.profile,
          description,
          items,
          member.repository,
          member.targetRepository,
          getClientInfo()
      );
    }

    /**
     * Optionally drop the repository.
     */
    private void maybeDrop(final ReleaseItem member) throws Exception {
      if (!autoDrop) {
        return;
      }

      log.debug("Automatically dropping released staging repository: {}", member);
      // A new task per member, configured only with this repository id, so dropping never covers
      // other members of the operation.
      RepositoryDropTask task = dropTaskProvider.get();
      task.setRepositoryId(member.getRepositoryId());
      // Disabled because the release already sent its own mail for this repository.
      task.setNotify(false); // the release already sent a notification
      task.setDescription(description);
      // prepare must run before call so the drop task can set itself up for the id.
      task.prepare();

      // Any failure of the drop propagates out of performItem after the release has already been
      // saved.
      task.call();
    }

    @Override
    protected void customizeActivitySucceededEvent(final ReleaseItem member,
                                                   final ActivityManager.EventBuilder event)
    {
      // Groups have no target
      if (!member.group) {
        // Only non-groups carry a target, since getTargetId would throw for a group.
        event.property("target", member.getTargetId());
      }
    }
  }
}
