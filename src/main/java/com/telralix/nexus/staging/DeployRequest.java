package com.telralix.nexus.staging;

import java.util.Map;

import org.sonatype.nexus.proxy.access.Action;

/**
 * A deployment or upload as profile selection and the staging manager see it.
 */
public interface DeployRequest
{
  AcceptMode getAcceptMode();

  String getRepositoryType();

  /**
   * Path of the deployed item, or null when the request names no item.
   */
  String getPath();

  /**
   * Properties that profile and repository conditions are matched against (ip, userId, userAgent,
   * user properties).
   */
  Map<String, String> getMatchedProperties();

  Action getAction();
}
