/*
 * Tests of the staging workflow, run against a host: each test opens staging repositories under a
 * profile for a user and IP address, deploys artifacts into them, runs workflow tasks, and then
 * checks the repository state, write policy, group membership, activity log, mails and events. The
 * profile is built once for the class, and closed() gives tests a repository that has already
 * passed close. A task is prepared before it runs. A prepared task marks its repository as
 * transitioning, so a test that prepares a task without running it must clear the flag itself. The
 * drop-inactive and bundle tests build their objects directly and route them behind the licence
 * check, as the host does.
 */
package com.telralix.nexus.staging.internal.task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import com.telralix.nexus.staging.ProfileSelector;
import com.telralix.nexus.staging.StagingBundleException;
import com.telralix.nexus.staging.StagingBundleManager;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.StagingRulesFailedException;
import com.telralix.nexus.staging.events.StagingRepositoryClosedEvent;
import com.telralix.nexus.staging.events.StagingRepositoryDroppedEvent;
import com.telralix.nexus.staging.internal.DefaultStagingBundleManager;
import com.telralix.nexus.staging.internal.StagingConfig;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.LocalStatus;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;
import org.sonatype.nexus.proxy.targets.Target;
import org.sonatype.nexus.proxy.targets.TargetRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The staging workflow's jobs (open, close, release, promote to group, drop, drop inactive) and the
 * branches they rest on.
 */
class StagingWorkflowTest
    extends WorkflowTestSupport
{
  /**
   * Shared by every test that uses open() or closed(). It is made once, before any test, with the
   * checksum-staging rule, so a deploy without checksums fails close.
   */
  private static CProfile profile;

  @BeforeAll
  static void createProfile() {
    profile = profile("Workflow", "DEPLOY", "any", "checksum-staging");
  }

  private static StagingManager manager() {
    return lookup(StagingManager.class);
  }

  /**
   * Looks the id up as a group in the registry and returns its member ids in their stored order.
   * Used for "public" and for promoted groups.
   */
  private static List<String> members(final String groupId) throws Exception {
    return lookup(RepositoryRegistry.class).getRepositoryWithFacet(groupId, GroupRepository.class).getMemberRepositoryIds();
  }

  private static String closed(final String artifactId) throws Exception {
    final String id = open(profile, "deployment", "10.0.0.1").getId();
    deploy(id, artifactId, true);
    run(task(RepositoryCloseTask.class, id));
    return id;
  }

  @Test
  void closeRunsRulesThenMakesRepositoryReadOnlyAndMemberOfTargetGroups() throws Exception {
    final String open = open(profile, "deployment", "10.0.0.1").getId();
    // Closing through the manager stops at the licence check. The next line proves that the failed
    // attempt does not leave the repository transitioning, which would refuse later operations.
    assertThrows(LicensingException.class, () -> manager().closeStaging(open, "As the host runs it."));
    assertFalse(manager().isTransitioning(open));

    final String id = closed("close");
    assertEquals("closed", state(id));
    final Repository repository = repository(id);
    assertEquals(RepositoryWritePolicy.READ_ONLY, repository.getWritePolicy());
    assertTrue(repository.isExposed());
    assertTrue(members("public").contains(id));
    assertTrue(activity(id).contains("rulesPassed"), activity(id));
    // Exactly one mail with this subject names the repository.
    assertEquals(1, mails("Subject: Nexus: Staging Completed").stream().filter(m -> m.contains(id)).count());
    assertTrue(events.stream().anyMatch(e -> e instanceof StagingRepositoryClosedEvent
        && id.equals(((StagingRepositoryClosedEvent) e).getRepositoryId())));
  }

  @Test
  void releaseCopiesIntoReleasesAndTakesRepositoryOutOfService() throws Exception {
    final String id = closed("released");
    run(task(RepositoryReleaseTask.class, id));
    assertEquals("released", state(id));
    // The artifact from closed("released") is found in "releases" at
    // /org/example/released/1.0/released-1.0.jar.
    assertNotNull(repository("releases").retrieveItem(new ResourceStoreRequest("/org/example/released/1.0/released-1.0.jar")));
    assertFalse(members("public").contains(id));
    assertEquals(LocalStatus.OUT_OF_SERVICE, repository(id).getLocalStatus());
    assertEquals(1, mails("Subject: Nexus: Promotion Completed").stream().filter(m -> m.contains("released-1.0.jar")).count());
  }

  @Test
  void releaseWithAutoDropReleasesThenTheDropStopsAtTheLicence() throws Exception {
    final String id = closed("dropped");
    // auto drop asks for the drop right (nexus:stagingdrop:create), not for the view of it
    final IniRealm realm = (IniRealm) ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms().iterator().next();
    // The resolver grants the "viewer" role only the read permission and gives any other role an
    // empty list.
    realm.addAccount("viewer", "viewer123", "viewer");
    realm.setRolePermissionResolver(role -> "viewer".equals(role) ? List.of(new WildcardPermission("nexus:stagingdrop:read"))
        : List.of());
    login("viewer");
    // The viewer is refused before the licence is reached. As "deployment" the same call gets past
    // the access check and then stops at the licence.
    assertThrows(AccessDeniedException.class, () -> manager().promoteStagingRepositories(List.of(id), "d", true));
    login("deployment");
    assertThrows(LicensingException.class, () -> manager().promoteStagingRepositories(List.of(id), "d", true));
    // Auto drop on the task releases first and then fails at the drop. The jar stays in
    // "releases", the state stays "released", and the activity log records the failure.
    final RepositoryReleaseTask task = task(RepositoryReleaseTask.class, id).setAutoDrop(true);
    assertThrows(LicensingException.class, () -> run(task));
    assertNotNull(repository("releases").retrieveItem(new ResourceStoreRequest("/org/example/dropped/1.0/dropped-1.0.jar")));
    assertEquals("released", state(id));
    assertTrue(activity(id).contains("repositoryReleaseFailed"), activity(id));
  }

  @Test
  void promoteToGroupCreatesGroupHoldingClosedRepositoriesThenDropDemotesThem() throws Exception {
    // A GROUP profile, so the promote task builds a group repository instead of a release.
    final CProfile groupProfile = profile("Build Promotion", "GROUP", "any");
    final String first = closed("first");
    final String second = closed("second");
    final RepositoryPromoteTask task = task(RepositoryPromoteTask.class, first, second);
    task.setPromotionProfileId(groupProfile.getId());
    task.setUserId("deployment");
    task.setIpAddress("10.0.0.1");
    run(task);
    final String groupId = task.getGroupRepositoryId();
    // The expected id is the profile name lower-cased, with its space as an underscore, followed
    // by -1000.
    assertEquals("build_promotion-1000", groupId);
    // Members follow the order the ids were given to the task. Each member turns "promoted", and
    // its record names the group as parent.
    assertEquals(List.of(first, second), members(groupId));
    assertTrue(members("public").contains(groupId));
    assertEquals("group", state(groupId));
    assertEquals("promoted", state(first));
    assertEquals(groupId, manager().getStageRepositoryById(second).getParentId());

    // a member of a group can't be dropped on its own; dropping the group gives its members back
    assertThrows(IllegalStateException.class, () -> prepare(task(RepositoryDropTask.class, first)));
    // Dropping the group deletes it, returns the first member to "closed" and clears the second
    // member's parent.
    run(task(RepositoryDropTask.class, groupId));
    assertFalse(lookup(RepositoryRegistry.class).repositoryIdExists(groupId));
    assertEquals("closed", state(first));
    assertEquals(null, manager().getStageRepositoryById(second).getParentId());
  }

  @Test
  void dropRemovesStorageRecordAndActivity() throws Exception {
    final String id = open(profile, "deployment", "10.0.0.1").getId();
    deploy(id, "gone", true);
    // Checked before the drop, so the later check that it no longer exists proves the drop removed
    // the stored files.
    final File storage = new File(host.getWorkDirectory(), "storage/" + id);
    assertTrue(storage.isDirectory());
    run(task(RepositoryDropTask.class, id));
    assertFalse(lookup(RepositoryRegistry.class).repositoryIdExists(id));
    assertFalse(storage.exists());
    // Once the record is gone, the lookup by id throws instead of returning null.
    assertThrows(IllegalStateException.class, () -> manager().getStageRepositoryById(id));
    assertTrue(lookup(ActivityManager.class).list(id).isEmpty());
    assertEquals(1, mails("Subject: Nexus: Staging Repository Dropped").stream().filter(m -> m.contains(id)).count());
    assertTrue(events.stream().anyMatch(e -> e instanceof StagingRepositoryDroppedEvent
        && id.equals(((StagingRepositoryDroppedEvent) e).getRepositoryId())));
  }

  @Test
  void dropInactiveDropsOnlyRepositoriesInChosenStatesNotUpdatedForDays() throws Exception {
    final String oldOpen = open(profile, "deployment", "10.0.0.1").getId();
    final String recentOpen = open(profile, "deployment", "10.0.0.2").getId();
    final String oldClosed = closed("inactive");
    // 10 × 24 × 3600 × 1000 = 864,000,000 ms. That is older than the 5-day limit set below.
    final Date tenDaysAgo = new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
    // Back-dates only oldOpen and oldClosed in the stored configuration. The lambda returns null
    // because it has no result to give.
    lookup(StagingConfiguration.class).apply(c -> {
      c.getRepositories().stream().filter(r -> r.getId().equals(oldOpen) || r.getId().equals(oldClosed))
          .forEach(r -> r.setUpdated(tenDaysAgo));
      return null;
    });

    // the task as the host schedules it, its drops run behind the licence check
    final DropInactiveRepositoriesTask task =
        new DropInactiveRepositoriesTask(WorkflowTestSupport::behindLicence, () -> lookup(StagingConfiguration.class));
    task.setName("cleanup");
    // With a 5-day limit, open repositories included and closed ones excluded, only oldOpen
    // qualifies. recentOpen is too recent, and oldClosed is old but closed.
    task.addParameter(DropInactiveRepositoriesTaskDescriptor.INACTIVITY_DURATION, "5");
    task.addParameter(DropInactiveRepositoriesTaskDescriptor.INCLUDE_OPEN, "true");
    task.addParameter(DropInactiveRepositoriesTaskDescriptor.INCLUDE_CLOSED, "false");
    // Runs the task at once on the test thread, so the checks below see its drops.
    task.call();

    final RepositoryRegistry registry = lookup(RepositoryRegistry.class);
    assertFalse(registry.repositoryIdExists(oldOpen));
    assertTrue(registry.repositoryIdExists(recentOpen));
    assertTrue(registry.repositoryIdExists(oldClosed));
  }

  @Test
  void secondOperationOnTransitioningRepositoryIsRefused() throws Exception {
    final String id = open(profile, "deployment", "10.0.0.1").getId();
    deploy(id, "busy", true);
    // Prepared but never run, so the repository stays transitioning. This makes the second prepare
    // fail, and the last line clears the flag.
    prepare(task(RepositoryCloseTask.class, id));
    final IllegalStateException refused =
        assertThrows(IllegalStateException.class, () -> prepare(task(RepositoryCloseTask.class, id)));
    assertEquals("Staging repository is already transitioning: " + id, refused.getMessage());
    manager().setTransitioning(id, false);
  }

  @Test
  void operationsCheckTheRepositoryState() throws Exception {
    final String open = open(profile, "deployment", "10.0.0.1").getId();
    final String closed = closed("states");
    // Release needs a closed repository, close needs an open one, and promote needs a closed one.
    // Each mismatch is refused at prepare.
    assertThrows(IllegalStateException.class, () -> prepare(task(RepositoryReleaseTask.class, open)));
    assertThrows(IllegalStateException.class, () -> prepare(task(RepositoryCloseTask.class, closed)));
    final RepositoryPromoteTask promote = task(RepositoryPromoteTask.class, open);
    promote.setPromotionProfileId(profile("Promotion", "GROUP", "any").getId());
    assertThrows(IllegalStateException.class, () -> prepare(promote));
    // A refused prepare leaves neither repository transitioning.
    assertFalse(manager().isTransitioning(open) || manager().isTransitioning(closed));
  }

  @Test
  void closeWithFailingRuleOrCanceledLeavesEveryMemberOpen() throws Exception {
    final String good = open(profile, "deployment", "10.0.0.1").getId();
    final String bad = open(profile, "deployment", "10.0.0.2").getId();
    deploy(good, "good", true);
    // Deployed with the false flag. The rule failure checked below names this artifact's missing
    // .sha1.
    deploy(bad, "unchecked", false);
    // Both repositories are closed in one task, so one failing rule fails the whole task. The loop
    // checks that each stays open, writable and not transitioning.
    assertThrows(StagingRulesFailedException.class, () -> run(task(RepositoryCloseTask.class, good, bad)));
    for (String id : List.of(good, bad)) {
      assertEquals("open", state(id));
      assertEquals(RepositoryWritePolicy.ALLOW_WRITE, repository(id).getWritePolicy());
      assertFalse(manager().isTransitioning(id));
    }
    final String activity = activity(bad);
    assertTrue(activity.contains("ruleFailed") && activity.contains("repositoryCloseFailed"), activity);
    assertTrue(activity.contains("Required SHA-1: '/org/example/unchecked/1.0/unchecked-1.0.jar.sha1'"), activity);
    // The passing repository is aborted too, with the cause recorded in its own activity.
    assertTrue(activity(good).contains("repositoryCloseFailed id=" + good + " cause=Operation aborted"), activity(good));

    // a task canceled before it runs closes nothing
    final RepositoryCloseTask canceled = task(RepositoryCloseTask.class, good);
    // cancel() returns true on a task that has not run yet, and running it afterwards throws
    // CancellationException.
    assertTrue(canceled.cancel());
    assertThrows(CancellationException.class, () -> run(canceled));
    assertEquals("open", state(good));
    assertFalse(manager().isTransitioning(good));
  }

  @Test
  void profileTargetRulePassesForPathsInTheTargetAndFailsForOthers() throws Exception {
    // The target matches any path ending in .jar, within the content class of "releases".
    lookup(TargetRegistry.class).addRepositoryTarget(new Target("jars", "Jars",
        lookup(RepositoryRegistry.class).getRepository("releases").getRepositoryContentClass(), List.of(".*\\.jar")));
    final CProfile jars = profile("Jars", "DEPLOY", "jars", "profile-target-matching-staging");
    final String passing = open(jars, "deployment", "10.0.0.1").getId();
    // A single jar stored without checksums or a POM, so every stored path matches the target and
    // close passes.
    store(repository(passing), "/org/example/j/1.0/j-1.0.jar", new byte[]{1});
    run(task(RepositoryCloseTask.class, passing));
    assertEquals("closed", state(passing));

    final String failing = open(jars, "deployment", "10.0.0.1").getId();
    // Deploying with the false flag stores a POM and a jar. Only the POM falls outside the target,
    // and the jar must not be reported.
    deploy(failing, "p", false);
    assertThrows(StagingRulesFailedException.class, () -> run(task(RepositoryCloseTask.class, failing)));
    assertTrue(activity(failing).contains("Profile target mismatch: /org/example/p/1.0/p-1.0.pom"), activity(failing));
    assertFalse(activity(failing).contains("mismatch: /org/example/p/1.0/p-1.0.jar"));
  }

  /**
   * Writes a jar into an uploaded-file item. A "pom.xml" entry gets a minimal POM for
   * org.example:bundle:1.0, and every other entry holds its own name as content.
   */
  private static FileItem bundle(final String... entries) throws Exception {
    final FileItem item = new DiskFileItemFactory().createItem("file", "application/java-archive", false, "bundle.jar");
    try (JarOutputStream jar = new JarOutputStream(item.getOutputStream())) {
      for (String entry : entries) {
        jar.putNextEntry(new JarEntry(entry));
        jar.write(("pom.xml".equals(entry) ? "<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId>"
            + "<artifactId>bundle</artifactId><version>1.0</version></project>" : entry).getBytes(StandardCharsets.UTF_8));
      }
    }
    return item;
  }

  @Test
  void bundleUploadStagesArtifactsWithChecksumsAndClosesThem() throws Exception {
    profile("Bundles", "UPLOAD", "any", "checksum-staging");
    // Built here rather than looked up, so its repository operations run behind the licence check.
    final DefaultStagingBundleManager bundles = new DefaultStagingBundleManager(lookup(NexusConfiguration.class),
        behindLicence(), lookup(ProfileSelector.class), lookup(RepositoryRegistry.class),
        host.lookup(GavCalculator.class, "maven2"), new StagingConfig(true));
    final Set<String> ids = bundles.storeBundle(bundle("pom.xml", "bundle-1.0.jar", "bundle-1.0-sources.jar"),
        "deployment", "10.0.0.9", "junit");
    // All entries share one coordinate, so the upload makes a single repository. Its id is
    // prefixed with the "Bundles" profile name.
    assertEquals(1, ids.size());
    final String id = ids.iterator().next();
    assertTrue(id.startsWith("bundles-"), id);
    // pom.xml is stored as bundle-1.0.pom, and .sha1 and .md5 files sit beside the stored files.
    for (String path : List.of("bundle-1.0.pom", "bundle-1.0.pom.sha1", "bundle-1.0.jar.md5", "bundle-1.0-sources.jar")) {
      assertNotNull(repository(id).retrieveItem(new ResourceStoreRequest("/org/example/bundle/1.0/" + path)));
    }
    // The uploaded repository is already closed and is marked as explicitly created.
    assertEquals("closed", state(id));
    assertTrue(manager().getStageRepositoryById(id).isExplicitlyCreated());

    // The host's own manager rejects the upload because readme.txt is not a Maven artifact, and it
    // names the file in the message.
    final StagingBundleException refused = assertThrows(StagingBundleException.class,
        () -> lookup(StagingBundleManager.class).storeBundle(bundle("pom.xml", "readme.txt"), "deployment", "10.0.0.9", "junit"));
    assertEquals("Invalid maven artifacts: [readme.txt]", refused.getMessage());
    // neither upload leaves its temporary copy behind
    assertFalse(new File(lookup(NexusConfiguration.class).getTemporaryDirectory(), "bundle.jar").exists());
  }
}
