package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;
import java.util.List;

import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Convenience interfaces for the staging processes.
 *
 */
public interface StagingManager
{

  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  // component for staging creation
  ///////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Deploys an artifact to staging, using the given profile and depending on its target repository type\maven2 or
   * m1\.
   *
   * @param profile           - deploy profile to be used
   * @param deployRequest
   * @param deployDescription - description of the artifact deployed
   */
  String startStaging(CProfile profile,
                      DeployRequest deployRequest,
                      String deployDescription) throws Exception;

  /**
   * Closes maven2 staging repository.
   *
   * @param profile          - deploy profile to be used
   * @param repositoryId     - ID of the staging repository to close
   * @param description      - description of the repository build
   * @throws Exception
   */
  void closeStaging(CProfile profile,
                    String repositoryId,
                    String description) throws Exception;

  /**
   * Closes maven2 staging repository.
   *
   * @param repositoryId     - ID of the staging repository to close
   * @param description      - description of the repository build
   * @throws Exception
   */
  void closeStaging(String repositoryId,
                    String description) throws Exception;

  /**
   * Closes maven2 staging repositories by ID.
   *
   * @param repositoryIds    - Multiple repository by ID
   * @param description      - description of the repository build
   * @throws Exception
   */
  void closeStaging(List<String> repositoryIds,
                    String description) throws Exception;

  /**
   * Promotes maven2 staging repository.
   *
   * @param profile          Staging profile to be used
   * @param repositoryId     ID of the staging repository to promote
   * @param promotionTarget  target repository to promote to
   * @param description      description of the promotion
   * @throws Exception
   */
  void promoteStagingRepository(CProfile profile,
                                String repositoryId,
                                String promotionTarget,
                                String description) throws Exception;

  /**
   * Promotes single maven2 staging repository with the build promotion
   * extension configuration.
   *
   * @param repositoryIds    IDs of the staging repository to promote
   * @param description      description of the promotion
   * @param autoDrop         if {@code true}, then the repositories are dropped once released
   */
  void promoteStagingRepositories(List<String> repositoryIds,
                                  String description,
                                  boolean autoDrop) throws Exception;

  /**
   * Promotes and groups maven2 staging repositories. Creates a group repository and aggregates given repositories to the
   * group, transitioning them all to INSTAGED state.
   *
   * @param repositoryIds         IDs of the staging repository to promote
   * @param description           description of the promotion
   * @param stagingGroupProfileId the build promotion profile the group is created for
   * @param userId                the user promoting
   * @param ipAddress             the address the promotion comes from
   * @return id of successfully created group, or null if a problem occured (eg. no repositories were given)
   * @throws Exception
   */
  String promoteToGroupStagingRepositories(List<String> repositoryIds,
                                           String description,
                                           String stagingGroupProfileId,
                                           String userId,
                                           String ipAddress) throws Exception;

  /**
   * This method tries to drop all the given repository IDs from staging. Aggregates exceptions while
   * processing each. After that all Repository IDs are attempted to be removed from Group Repository if
   * they are the members, regardless if they are deleted or not. But the group will be deleted only if all it's
   * members were deleted.
   *
   * @param profile      the profile into which the repositories belongs to
   * @param repositoryId repository to be dropped
   * @param description  description of the drop
   * @param fromTask
   * @param notify       sends the drop notification
   * @param recursive    drops the group the repository was promoted into too
   * @throws Exception
   * @deprecated explicit specifying of staging repositories is deprecated
   */
  @Deprecated
  void dropStagingRepository(CProfile profile,
                             String repositoryId,
                             String description,
                             boolean fromTask,
                             boolean notify,
                             boolean recursive) throws Exception;

  /**
   * This method tries to drop all the given repository IDs from staging. Aggregates exceptions while processing each.
   * After that all Repository IDs are attempted to be removed from Group Repository if they are the members, regardless
   * if they are deleted or not. But the group will be deleted only if all it's members were deleted.
   *
   * @param repositoryId repository to be dropped
   * @param description  description of the drop
   * @param fromTask
   * @param notify       sends the drop notification
   * @param recursive    drops the group the repository was promoted into too
   * @throws Exception
   * @deprecated explicit specifying of staging repositories is deprecated
   */
  @Deprecated
  void dropStagingRepository(String repositoryId,
                             String description,
                             boolean fromTask,
                             boolean notify,
                             boolean recursive) throws Exception;

  /**
   * Drops maven2 staging repositories by ID.
   *
   * @param repositoryIds IDs of the staging repository to promote
   * @param description   description of the promotion
   * @throws Exception
   */
  void dropStagingRepositories(List<String> repositoryIds,
                               String description) throws Exception;

  /**
   * Returns an m2 or m3 staging repository based on given request.
   *
   * @param deployRequest
   * @return resolved staging repository by request.
   */
  Repository getRepositoryForDeployRequest(DeployRequest deployRequest) throws Exception;

  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  // component for profile management
  ///////////////////////////////////////////////////////////////////////////////////////////////////////

  CProfile createProfile(CProfile profile) throws InvalidConfigurationException;

  /**
   * May fail on permission, on configuration or on I/O, so callers must handle all three checked
   * exceptions.
   */
  void deleteProfile(String id) throws StagingConfigurationException, AccessDeniedException, IOException;

  /**
   * Reading is access-controlled: AccessDeniedException is the only declared failure.
   */
  CProfile readProfile(String id) throws AccessDeniedException;

  /**
   * Callers must handle both a permission failure and InvalidConfigurationException.
   */
  CProfile updateProfile(CProfile profile)
      throws AccessDeniedException, InvalidConfigurationException;

  /**
   * Unlike readProfile and updateProfile, this declares no checked exception, not even
   * AccessDeniedException.
   */
  List<CProfile> listProfiles();

  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  // component for mapping of reposirotyId to profile
  ///////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the profile by which the given repository ID is created.
   *
   * @param repositoryId - id of repository to be scrutinized (M1/M2)
   * @return the profile used to build repositoryId
   * @throws ProfileMatchNotFoundException
   */
  CProfile getProfileForStagingRepository(String repositoryId) throws ProfileMatchNotFoundException;

  /**
   * NoSuchRepositoryException is the declared outcome for an ID with no stored staging repository.
   */
  CStageRepository getStageRepositoryById(String repositoryId) throws NoSuchRepositoryException;

  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  // Other
  ///////////////////////////////////////////////////////////////////////////////////////////////////////

  boolean isTransitioning(final String repositoryId);

  /**
   * Counterpart of isTransitioning, keyed by the same repository ID.
   */
  void setTransitioning(final String repositoryId, final boolean value);

}
