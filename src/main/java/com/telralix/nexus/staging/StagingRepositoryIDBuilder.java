package com.telralix.nexus.staging;

/**
 * Builds the ids of new staging repositories.
 */
public interface StagingRepositoryIDBuilder
{
  /**
   * The next free repository id of the profile.
   */
  String nextId(String profileId);
}
