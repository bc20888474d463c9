package com.telralix.nexus.staging.internal;

import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.access.NexusItemAuthorizer;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.staging.internal.security.StagingPrivilegeDescriptor.appendMethodToPermission;
import static com.telralix.nexus.staging.internal.security.StagingPrivilegeDescriptor.buildPermission;

/**
 * Helper component to support staging permission checking.
 *
 */
@Named
@Singleton
public class StagingPermissionsHelper
    extends ComponentSupport
{
  /**
   * currentUserId returns this when Shiro has no subject. It also appears in denial messages.
   */
  public static final String UNKNOWN_USER_ID = "<unknown-user>";

  private final NexusItemAuthorizer itemAuthorizer;

  @Inject
  public StagingPermissionsHelper(final NexusItemAuthorizer itemAuthorizer) {
    this.itemAuthorizer = checkNotNull(itemAuthorizer);
  }

  /**
   * Test if current user can open a new repository in given profile.
   */
  public boolean canOpen(final CProfile profile) {
    checkNotNull(profile);
    // The exact permission string format comes from StagingPrivilegeDescriptor.buildPermission.
    String permission = buildPermission(profile.getId(), "stage");
    return itemAuthorizer.authorizePermission(permission);
  }

  /**
   * Test if current user can read a repository.
   */
  public boolean canRead(final CStageRepository repository) {
    checkNotNull(repository);
    return canRead(repository.getProfileId());
  }

  /**
   * Test if current user can read profile repositories.
   */
  public boolean canRead(final String profileId) {
    checkNotNull(profileId);
    // Admin on nexus:stagingprofilerepos grants read on every profile. Otherwise read must be
    // granted on this specific profile.
    if (isPermissionAuthorized("nexus:stagingprofilerepos", "admin") || isAuthorized(profileId, "read")) {
      return true;
    }
    return false;
  }

  /**
   * Ensure user has 'read' access for given profile.
   *
   * @throws AccessDeniedException if access is denied
   */
  public void ensureReadAuthorized(final CProfile profile) throws AccessDeniedException {
    checkNotNull(profile);
    ensureAuthorized(profile.getId(), "read");
  }

  /**
   * Ensure user has 'stage' access for given profile.
   *
   * @throws AccessDeniedException if access is denied
   */
  public void ensureOpenAuthorized(final CProfile profile) throws AccessDeniedException {
    checkNotNull(profile);
    ensureAuthorized(profile.getId(), "stage");
  }

  /**
   * Ensure user has permissions to close a repository.
   *
   * @throws AccessDeniedException if access is denied
   */
  public void ensureCloseAuthorized(final CStageRepository repository) throws AccessDeniedException {
    checkNotNull(repository);
    // Closing is checked with the "finish" method and the nexus:stagingfinish privilege.
    ensureAuthorized(repository.getProfileId(), "finish", "nexus:stagingfinish", repository);
  }

  /**
   * Ensure user has permissions to release a repository.
   *
   * @throws AccessDeniedException if access is denied
   */
  public void ensureReleaseAuthorized(final CStageRepository repository) throws AccessDeniedException {
    checkNotNull(repository);
    // Release uses the same "promote" method and privilege as promotion.
    ensureAuthorized(repository.getProfileId(), "promote", "nexus:stagingpromote", repository);
  }

  /**
   * Ensure user has permissions to promote a repository.
   *
   * @throws AccessDeniedException if access is denied
   */
  public void ensurePromoteAuthorized(final CStageRepository repository) throws AccessDeniedException {
    checkNotNull(repository);
    ensureAuthorized(repository.getProfileId(), "promote", "nexus:stagingpromote", repository);
  }

  /**
   * Ensure user has permissions to drop a repository.
   *
   * @throws AccessDeniedException if access is denied
   */
  public void ensureDropAuthorized(final CStageRepository repository) throws AccessDeniedException {
    checkNotNull(repository);
    ensureAuthorized(repository.getProfileId(), "drop", "nexus:stagingdrop", repository);
  }

  //
  // Internals
  //

  /**
   * Unconditionally report fact of access denied.
   */
  private AccessDeniedException accessDenied(final String message, final Object... args) throws AccessDeniedException {
    // This always throws. The return type lets callers write "throw accessDenied(...)" so the
    // compiler sees the path ends.
    throw new AccessDeniedException(String.format(message, args));
  }

  /**
   * Test if user has permission for given permission and permission method.
   */
  private boolean isPermissionAuthorized(final String permission, final String method) {
    return itemAuthorizer.authorizePermission(appendMethodToPermission(permission, method));
  }

  /**
   * Test if user has permission for given profile and permission method.
   */
  private boolean isAuthorized(final String profileId, final String method) {
    String permission = buildPermission(profileId, method);
    return itemAuthorizer.authorizePermission(permission);
  }

  /**
   * Ensure user has permission for given profile and permission method.
   */
  private void ensureAuthorized(final String profileId, final String method) throws AccessDeniedException {
    if (!isAuthorized(profileId, method)) {
      // The message names the user, the missing method and the profile.
      throw accessDenied("User '%s' missing '%s' permission for staging profile: %s", currentUserId(), method, profileId);
    }
  }

  /**
   * @return Current user ID or {@link #UNKNOWN_USER_ID} if not known.
   */
  private String currentUserId() {
    String userId = UNKNOWN_USER_ID;
    final Subject subject = SecurityUtils.getSubject();
    if (subject != null) {
      // String.valueOf turns a null principal into "null", not into UNKNOWN_USER_ID.
      userId = String.valueOf(subject.getPrincipal());
    }
    return userId;
  }

  /**
   * Find condition of given type in repository stage, or null if not present.
   */
  @Nullable
  private CCondition findCondition(final CStageRepository repository, final String type) {
    // The first condition of the requested type wins. Null is returned when none exists.
    for (final CCondition condition : repository.getConditions()) {
      if (type.equals(condition.getType())) {
        return condition;
      }
    }
    return null;
  }

  /**
   * Test if current user is owner of repository.
   */
  private boolean isOwner(final CStageRepository repository) {
    String userId = currentUserId();
    // Ownership means the "userId" condition equals the current user ID. A stage without that
    // condition has no owner.
    CCondition condition = findCondition(repository, "userId");
    if (condition != null && userId.equals(condition.getValue())) {
      return true;
    }
    return false;
  }

  /**
   * Ensure current user is owner of repository.
   */
  private void ensureOwner(final CStageRepository repository) throws AccessDeniedException {
    if (!isOwner(repository)) {
      throw accessDenied("User '%s' is not owner of repository: %s", currentUserId(), repository.getId());
    }
  }

  /**
   * Ensure user has permission for given profile and permission and permission-method.
   *
   * Implicitly handles "<method>admin" semantics and repository ownership.
   */
  private void ensureAuthorized(final String profileId, final String method, final String privilege,
                                final CStageRepository repository) throws AccessDeniedException
  {
    // check if user has base permission first (so we can get the best possible error message)
    ensureAuthorized(profileId, method);

    // check if user has admin method permission first, if no, check if they are owner
    String permission = buildPermission(profileId, method + "admin");
    // For method "drop" this checks "dropadmin" on the profile. Without it, the user must own the
    // repository, and ensureOwner throws otherwise.
    if (!itemAuthorizer.authorizePermission(permission)) {
      ensureOwner(repository);
    }

    // check if user has privilege for the repository action
    permission = appendMethodToPermission(privilege, method + "admin");
    // Holding the privilege with "<method>admin" (for example nexus:stagingdrop with dropadmin)
    // ends the check here. It skips the read, create and final ownership checks.
    if (itemAuthorizer.authorizePermission(permission)) {
      return;
    }

    // check that user has 'read' permission for the profile or fail
    permission = buildPermission(profileId, "read");
    // Only users lacking the admin privilege for this action get this far.
    if (!itemAuthorizer.authorizePermission(permission)) {
      throw accessDenied("User '%s' missing '%s' permission for staging profile: %s", currentUserId(), "read", profileId);
    }

    // check that user has 'create' permission for the action or fail
    permission = appendMethodToPermission(privilege, "create");
    if (!itemAuthorizer.authorizePermission(permission)) {
      throw accessDenied("User '%s' missing '%s' permission for staging profile: %s", currentUserId(), "create", profileId);
    }

    // check if user is owner or fail
    ensureOwner(repository);
  }
}
