/*
 * Checks StagingPermissionsHelper against logged-in users of the host's INI realm. Two users are
 * added with passwords following the login convention: guest with no roles, and dropper, whose
 * role maps to profile, drop-admin and finish-create permissions. Each check runs inside as, which
 * logs in, runs, maps an AccessDeniedException to its message and always logs out. Ownership comes
 * from the userId condition of a staging repository built against one shared profile.
 */
package com.telralix.nexus.staging.internal;

import java.util.Arrays;
import java.util.Collections;

import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.proxy.AccessDeniedException;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The permission checks for the users of the seeded security.ini, a user without rights (guest) and
 * one with every profile right and nexus:stagingdrop:dropadmin (dropper).
 */
class StagingPermissionsHelperTest
    extends HostTestSupport
{
  /**
   * Shared by all tests; its id is set once in users() before any test runs, and every message
   * names it.
   */
  private static final CProfile profile = new CProfile();

  private static StagingPermissionsHelper helper;

  /**
   * Runnable cannot throw the checked AccessDeniedException, so the checks are written as lambdas
   * of this type.
   */
  private interface Check
  {
    void run() throws AccessDeniedException;
  }

  @BeforeAll
  static void users() {
    // Assumes the first realm of the host's security manager is an IniRealm; otherwise this cast
    // throws ClassCastException.
    final IniRealm realm = (IniRealm) ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms().iterator().next();
    realm.addAccount("guest", "guest123");
    realm.addAccount("dropper", "dropper123", "dropper");
    // Only the dropper role resolves to permissions; every other role resolves to none.
    realm.setRolePermissionResolver(role -> "dropper".equals(role) ? Arrays.asList(new WildcardPermission("nexus:stagingprofile:*"),
        new WildcardPermission("nexus:stagingdrop:dropadmin"), new WildcardPermission("nexus:stagingfinish:create"))
        : Collections.emptyList());
    profile.setId("7a1");
    helper = lookup(StagingPermissionsHelper.class);
  }

  /**
   * The creator is stored as a userId condition, which the ownership checks compare with the
   * logged-in user.
   */
  private static CStageRepository repository(final String id, final String creator) {
    final CStageRepository repository = new CStageRepository();
    repository.setId(id);
    repository.setProfileId(profile.getId());
    final CCondition condition = new CCondition();
    condition.setType("userId");
    condition.setValue(creator);
    repository.addCondition(condition);
    return repository;
  }

  /**
   * "ok", or the message of the AccessDeniedException the check throws for the logged-in user.
   */
  private String as(final String user, final Check check) {
    login(user);
    try {
      check.run();
      return "ok";
    }
    catch (AccessDeniedException e) {
      return e.getMessage();
    }
    finally {
      // Logging out in finally clears the subject even when the check throws something other than
      // AccessDeniedException, so the next login starts clean.
      logout();
    }
  }

  private boolean canReadAndOpen(final String user) {
    // A lambda cannot assign local variables, so the three answers go into an array.
    final boolean[] answers = new boolean[3];
    as(user, () -> {
      answers[0] = helper.canRead(repository("r", "admin"));
      answers[1] = helper.canRead(profile.getId());
      answers[2] = helper.canOpen(profile);
    });
    // The repository read, the profile-id read and the open check must agree for the user, so a
    // single boolean stands for all three.
    assertEquals(answers[0], answers[1]);
    assertEquals(answers[0], answers[2]);
    return answers[0];
  }

  @Test
  void readAndOpenNeedTheProfileRights() {
    assertEquals(true, canReadAndOpen("admin"));
    assertEquals(true, canReadAndOpen("deployment"));
    assertEquals(false, canReadAndOpen("guest"));
    for (String user : Arrays.asList("admin", "deployment")) {
      assertEquals("ok", as(user, () -> {
        helper.ensureReadAuthorized(profile);
        helper.ensureOpenAuthorized(profile);
      }));
    }
    assertEquals("User 'guest' missing 'read' permission for staging profile: 7a1", as("guest", () -> helper.ensureReadAuthorized(profile)));
    assertEquals("User 'guest' missing 'stage' permission for staging profile: 7a1", as("guest", () -> helper.ensureOpenAuthorized(profile)));
  }

  @Test
  void closeReleasePromoteAndDropNeedOwnershipOrMethodAdminRights() {
    // Owned by deployment; others is owned by admin, so deployment fails the ownership check on it
    // while admin passes.
    final CStageRepository own = repository("p-1000", "deployment");
    final CStageRepository others = repository("p-1001", "admin");
    final Check all = () -> {
      helper.ensureCloseAuthorized(own);
      helper.ensureReleaseAuthorized(own);
      helper.ensurePromoteAuthorized(own);
      helper.ensureDropAuthorized(own);
    };
    assertEquals("ok", as("deployment", all));
    assertEquals("ok", as("admin", all));
    final String notOwner = "User 'deployment' is not owner of repository: p-1001";
    assertEquals(notOwner, as("deployment", () -> helper.ensureCloseAuthorized(others)));
    assertEquals(notOwner, as("deployment", () -> helper.ensureReleaseAuthorized(others)));
    assertEquals(notOwner, as("deployment", () -> helper.ensureDropAuthorized(others)));
    // Guest is refused on the profile's finish permission before ownership matters, even though it
    // is checked against deployment's own repository.
    assertEquals("User 'guest' missing 'finish' permission for staging profile: 7a1", as("guest", () -> helper.ensureCloseAuthorized(own)));

    // dropadmin on the profile and on nexus:stagingdrop passes for a non-owner; finishadmin on the
    // profile alone does not, and promotion still needs nexus:stagingpromote:create
    assertEquals("ok", as("dropper", () -> helper.ensureDropAuthorized(own)));
    assertEquals("User 'dropper' is not owner of repository: p-1000", as("dropper", () -> helper.ensureCloseAuthorized(own)));
    assertEquals("User 'dropper' missing 'create' permission for staging profile: 7a1", as("dropper", () -> helper.ensurePromoteAuthorized(own)));
  }
}
