/*
 * Exercises the deploy resources and the staging repository resources over HTTP against a profile
 * whose target "examples" matches only paths below /org/example. Any HTTP call that would open a
 * repository answers 402, so repositories are opened with open() from the workflow support. The
 * tests then deploy into them, read the stored files straight from the repository, and check the
 * listing, the description, the activity and a group's member tree.
 */
package com.telralix.nexus.staging.rest;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.internal.task.RepositoryCloseTask;
import com.telralix.nexus.staging.internal.task.RepositoryPromoteTask;
import com.telralix.nexus.staging.persist.model.CProfile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.targets.Target;
import org.sonatype.nexus.proxy.targets.TargetRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The deploy resources and the staging repository resources (list, one repository, its activity,
 * the members of a staging group); the profiles here stage only paths below /org/example.
 */
class RepositoryResourcesTest
    extends RestTestSupport
{
  /**
   * Lies below /org/example, so it matches the examples target and the Examples profile.
   */
  private static final String JAR = "/org/example/app/1.0/app-1.0.jar";

  private static CProfile profile;

  @BeforeAll
  static void createProfile() throws Exception {
    // The target is registered before the profile that names it, with the content class of the
    // releases repository.
    lookup(TargetRegistry.class).addRepositoryTarget(new Target("examples", "Examples",
        lookup(RepositoryRegistry.class).getRepository("releases").getRepositoryContentClass(), List.of("/org/example/.*")));
    profile = profile("Examples", "DEPLOY", "examples");
  }

  /**
   * Reads the file from the repository's storage rather than through REST, so the tests check what
   * was actually stored.
   */
  private static String content(final String repositoryId, final String path) throws Exception {
    try (var in = ((StorageFileItem) repository(repositoryId).retrieveItem(new ResourceStoreRequest(path))).getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void deployStoresIntoTheClientsStagingRepository() throws Exception {
    // no staging repository of admin's yet: the deploy would open one, which the licence refuses
    assertEquals(NO_LICENCE, http(ADMIN, "PUT", "/deploy/maven2" + JAR, "jar 1"));
    // A GET without an open repository answers 400 and not 402, so reading never tries to open
    // one.
    assertEquals("400 Staging of Repository within profile ID='" + profile.getId() + "' is not yet started!",
        get("/deploy/maven2" + JAR));

    final String id = open(profile, "admin", "127.0.0.1").getId();
    assertEquals("201 ", http(ADMIN, "PUT", "/deploy/maven2" + JAR, "jar 1"));
    assertEquals("jar 1", content(id, JAR));
    assertEquals("200 jar 1", get("/deploy/maven2" + JAR));
    final String folder = get("/deploy/maven2/org/example/app/1.0");
    assertTrue(folder.contains("<text>app-1.0.jar</text>") && folder.contains("<leaf>true</leaf>"), folder);

    // another client (agent) has none: its deploy would open its own
    assertEquals(NO_LICENCE, http(ADMIN, "PUT", "/deploy/maven2" + JAR, "jar 2", "other"));
    // A path outside /org/example matches no profile, maven1 is an unknown type, and deployment
    // may not DELETE through the deploy resource.
    assertEquals("400 Cannot find a matching staging profile", http(ADMIN, "PUT", "/deploy/maven2/com/other/o/1/o-1.jar", "o"));
    assertEquals("400 Unknown repository type", http(ADMIN, "PUT", "/deploy/maven1" + JAR, "jar"));
    assertEquals("403 Forbidden", http(DEPLOYMENT, "DELETE", "/deploy/maven2" + JAR, null));
  }

  @Test
  void deployByRepositoryIdStoresReadsAndDeletesInThatRepository() throws Exception {
    // Here the repository is named by id in the path rather than found from the client, so a
    // different address is harmless.
    final String id = open(profile, "deployment", "10.0.0.1").getId();
    final String pom = "/org/example/app/1.0/app-1.0.pom";
    assertEquals("201 ", http(DEPLOYMENT, "PUT", "/deployByRepositoryId/" + id + pom, "<project/>"));
    assertEquals("<project/>", content(id, pom));
    assertEquals("200 <project/>", http(DEPLOYMENT, "GET", "/deployByRepositoryId/" + id + pom, null));
    assertEquals("204 ", http(ADMIN, "DELETE", "/deployByRepositoryId/" + id + pom, null));
    // After the DELETE the same path answers 404.
    assertTrue(get("/deployByRepositoryId/" + id + pom).startsWith("404 "));
    // An unknown repository id answers 400, not 404.
    assertEquals("400 Repository with ID='nope' not found", get("/deployByRepositoryId/nope" + pom));
    // staging repositories alone: the staging deploy right covers no other
    assertEquals("400 Missing staging repository: releases", http(DEPLOYMENT, "PUT", "/deployByRepositoryId/releases" + JAR, "a"));
  }

  @Test
  void stagingRepositoriesAreListedReadDescribedAndTheirActivityShown() throws Exception {
    final String id = open(profile, "deployment", "10.0.0.2").getId();
    final String list = get("/profile_repositories");
    assertTrue(list.startsWith("200 <stagingRepositories>"), list);
    assertTrue(list.contains("<repositoryId>" + id + "</repositoryId>\n      <repositoryName>" + id), list);
    assertTrue(list.contains("<userId>deployment</userId>\n      <ipAddress>10.0.0.2</ipAddress>"), list);
    assertTrue(list.contains("<transitioning>false</transitioning>\n      <notifications>0</notifications>"), list);
    // a client before 2.8 knows neither
    final String old = http(ADMIN, "GET", "/profile_repositories", null, "Staging-Client/2.1.0");
    assertTrue(old.contains(id) && !old.contains("<transitioning>") && !old.contains("<notifications>"), old);

    final String one = get("/repository/" + id);
    assertTrue(one.startsWith("200 <stagingProfileRepository>") && one.contains("<type>open</type>"), one);
    assertTrue(one.contains("<profileName>Examples</profileName>"), one);
    // A body that carries only a description is enough to change it, and the change is stored.
    final String described = http(ADMIN, "PUT", "/repository/" + id,
        "<stagingProfileRepository><description>Release 1.0</description></stagingProfileRepository>");
    assertTrue(described.startsWith("200 ") && described.contains("<description>Release 1.0</description>"), described);
    assertEquals("Release 1.0", lookup(StagingManager.class).getStageRepositoryById(id).getDescription());
    assertEquals("404 No such repository: nope", get("/repository/nope"));

    final String activity = get("/repository/" + id + "/activity");
    // The first activity of a freshly opened repository is open, started by deployment.
    assertTrue(activity.startsWith("200 <list>\n  <stagingActivity>\n    <name>open</name>"), activity);
    assertTrue(activity.contains("<startedByUserId>deployment</startedByUserId>"), activity);
    assertEquals("404 No activity for repository: nope", get("/repository/nope/activity"));
  }

  @Test
  void membersOfAStagingGroupShowTheirOwnDescriptions() throws Exception {
    // A GROUP profile, used below as the promotion profile that gathers the closed members.
    final CProfile groupProfile = profile("Examples group", "GROUP", "examples");
    final String[] ids = new String[2];
    // Each member is opened, deployed to with checksums, closed and then described, so the tree
    // must show both the closed state and the member's own description.
    for (int i = 0; i < 2; i++) {
      ids[i] = open(profile, "deployment", "10.0.0.3").getId();
      deploy(ids[i], "member" + i, true);
      run(task(RepositoryCloseTask.class, ids[i]));
      http(ADMIN, "PUT", "/repository/" + ids[i], "<stagingProfileRepository><description>Member " + i
          + "</description></stagingProfileRepository>");
    }
    // Both ids go into one promote task, and the group's repository id is read from the task after
    // it has run.
    final RepositoryPromoteTask promote = task(RepositoryPromoteTask.class, ids);
    promote.setPromotionProfileId(groupProfile.getId());
    run(promote);

    final String tree = get("/profile_repositories/tree/" + promote.getGroupRepositoryId());
    assertTrue(tree.startsWith("200 <content>"), tree);
    for (int i = 0; i < 2; i++) {
      // Each member appears as a node linking to its repository, with text "id (staging: closed)"
      // and its own description.
      assertTrue(tree.contains("<resourceURI>" + root() + "repositories/" + ids[i] + "</resourceURI>\n      <text>" + ids[i]
          + " (staging: closed)</text>\n      <description>Member " + i + "</description>"), tree);
    }
    assertEquals("404 Repository with ID='nope' not found", get("/profile_repositories/tree/nope"));
    // No node of the tree is marked as a non-leaf.
    assertFalse(tree.contains("<leaf>false</leaf>"), tree);
  }
}
