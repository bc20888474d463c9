package com.telralix.nexus.staging.internal.security;

/**
 * Staging permission strings, as Shiro wildcard permissions (parts split by ':').
 *
 * A staging profile's permission is {@code nexus:stagingprofile:<profileId>:<method>}, so that
 * {@code nexus:stagingprofile:*:read} grants a method on every profile and
 * {@code nexus:stagingprofile:<profileId>} every method on one profile. It stays apart from the
 * REST privileges ({@code nexus:stagingprofiles:read}, {@code nexus:stagingfinish:create}, ...).
 */
public final class StagingPrivilegeDescriptor
{
  private static final String PROFILE_PERMISSION = "nexus:stagingprofile";

  private StagingPrivilegeDescriptor() {
  }

  public static String buildPermission(final String profileId, final String method) {
    return appendMethodToPermission(PROFILE_PERMISSION + ":" + profileId, method);
  }

  public static String appendMethodToPermission(final String permission, final String method) {
    return permission + ":" + method;
  }
}
