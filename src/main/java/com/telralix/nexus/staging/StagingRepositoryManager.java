package com.telralix.nexus.staging;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Manager for Staging Repositories. Handles creation, and management (opening, deleting) of staging repositories.
 *
 */
public interface StagingRepositoryManager
{
  /**
   * Creates and returns the current staging repository for given profile.
   *
   * @param profile      used to obtain the repository ID to be created
   * @param stageRepo    information for stage repo to be created (e.g. in case of upload)
   * @return the newly constructed repository information
   */
  Repository createCurrentRepositoryForProfile(CProfile profile, CStageRepository stageRepo)
      throws StagingConfigurationException, IOException;

  /**
   * Creates and returns the current repository group for given profile.
   *
   * @param profile      used to obtain the repository ID to be created
   * @param stageRepo    information for stage repo to be created (e.g. in case of upload)
   * @param repositories staging repositories to be added
   * @return the newly constructed repository group information
   */
  GroupRepository createCurrentRepositoryGroupForProfile(CProfile profile, CStageRepository stageRepo,
                                                         List<String> repositories)
      throws StagingConfigurationException, IOException;

  /**
   * Sets a repository prepared for staged. The repository content is discovered, and staged repository is set into
   * TRANSIENT state.
   *
   */
  void setRepositoryStaged(final CProfile profile, final String repositoryId)
      throws StagingConfigurationException, IOException;

  /**
   * Sets a repository group prepared for staged. Group is saved for later usage.
   *
   */
  void setRepositoryGroupStaged(final CProfile profile, final String repositoryId)
      throws StagingConfigurationException, IOException;

  /**
   * Drops a staging repository. Profile MAY be null, if not known. In that case, this method will do nothing and,
   * will log a message with WARN level. In case of existing profile, the provided repository will be deleted (if it
   * exists in configuration), and the contte of staging area in that case will be deleted as well.
   *
   */
  void dropStageRepository(@Nullable final CProfile profile, final String stageRepoId)
      throws StagingConfigurationException, IOException;

  /**
   * Gets the staging repository by passed in repositoryId, but only if that staging repository is part of passed in
   * CProfile. If repository is not part, null is returned. If repository is part, and it not yet exists, it will be
   * created.
   *
   * @param profile       whose staging repositories to be scanned
   * @param repositoryId
   * @return an existing staging repository, or newly created one, but only if repository ID is part of profile.
   * @throws org.sonatype.nexus.proxy.NoSuchRepositoryException
   * @deprecated at this moment, profile does nothing but checks is repositoryId part of it. If not, it returns null.
   * To be transitioned from config into use of proxy repositoryRegistry - pure registry use.
   */
  @Deprecated
  Repository getRepositoryForProfile(final CProfile profile, final String repositoryId)
      throws NoSuchRepositoryException;
}
