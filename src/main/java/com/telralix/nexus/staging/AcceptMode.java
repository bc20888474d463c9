package com.telralix.nexus.staging;

/**
 * GROUP is accepted by neither acceptsDeploy nor acceptsUpload, so isEquivalent is false whenever
 * either side is GROUP.
 */
public enum AcceptMode
{
  /**
   * Accepts and handles deployments sent directly from mvn gradle command line (or projects, alike).
   */
  DEPLOY,

  /**
   * Accepts and handles uploads from "client application" side (manual artifact/deployment).
   */
  UPLOAD,

  /**
   * Accepts and handles both deployments and uploads as well.
   */
  BOTH,

  GROUP;

  // ==

  /**
   * Used in situations when storage field needs to match AcceptMode.
   */
  public boolean matches(final String str) {
    // Exact, case-sensitive comparison with the constant name, e.g. "DEPLOY" matches but "deploy"
    // does not. A null str returns false.
    return name().equals(str);
  }

  /**
   * Returns {@code true} if passed in param is equivalent to {@link #DEPLOY} or {@link
   * #BOTH}, otherwise {@code false}.
   *
   * @param deployMode the value is typically taken from deploy request.
   * @return {@code true} if passed in param accepts deploys.
   */
  public static boolean acceptsDeploy(final AcceptMode deployMode) {
    // A null deployMode returns false, because the constant is the receiver of equals.
    if (DEPLOY.equals(deployMode) || BOTH.equals(deployMode)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns {@code true} if passed in param is equivalent to {@link #UPLOAD} or {@link
   * #BOTH}, otherwise {@code false}.
   *
   * @param uploadMode the value is typically taken from staging repository/repository group config.
   * @return {@code true} if passed in param accepts uploads.
   */
  public static boolean acceptsUpload(final AcceptMode uploadMode) {
    if (UPLOAD.equals(uploadMode) || BOTH.equals(uploadMode)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns {@code true} when passed in params are "equivalent", that is both accepts deploy or both accepts upload.
   * This method accepts a String form as the second argument, and converts to {@link #valueOf(String)} result internally.
   *
   * @param deployMode     the value is typically taken from deploy request.
   * @param stagingProfile the value is typically taken from the staging profile
   * @return {@code true} if passed in params are "equivalent" (aka match).
   */
  public static boolean isEquivalent(final AcceptMode deployMode,
                                     final String stagingProfile)
  {
    // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
    // null.
    return isEquivalent(deployMode, valueOf(stagingProfile));
  }

  /**
   * Returns {@code true} when passed in params are "equivalent", that is both accepts deploy or both accepts upload.
   *
   * @param deployMode     the value is typically taken from deploy request.
   * @param stagingProfile the value is typically taken from the staging profile
   * @return {@code true} if passed in params are "equivalent" (aka match).
   */
  public static boolean isEquivalent(final AcceptMode deployMode,
                                     final AcceptMode stagingProfile)
  {
    // BOTH pairs with either mode: (DEPLOY, BOTH) and (BOTH, UPLOAD) are true, while (DEPLOY,
    // UPLOAD) is false.
    boolean result = false;

    // check if "equivalent"
    if (acceptsDeploy(deployMode) && acceptsDeploy(stagingProfile)) {
      result = true;
    }
    else if (acceptsUpload(deployMode) && acceptsUpload(stagingProfile)) {
      result = true;
    }

    return result;
  }
}
