/*
 * Creates, reconfigures and deletes the Nexus repositories that back staging. An open hosted
 * repository or a group repository is built from the repository template named in the profile. A
 * closed repository is then made read-only and added to the profile's target groups, and a drop
 * deletes it. Every create or stage method ends with saveConfiguration on the shared
 * NexusConfiguration so the change persists. An optional base directory, read once at
 * construction, moves the local storage of newly created open repositories. Failures from the
 * underlying services become StagingConfigurationException, while IOException is passed on
 * unchanged where it is caught.
 */
package com.telralix.nexus.staging.internal;

import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRepositoryManager;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.io.Files;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.configuration.model.CLocalStorage;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;
import org.sonatype.nexus.templates.NoSuchTemplateIdException;
import org.sonatype.nexus.templates.TemplateManager;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;
import org.sonatype.nexus.util.SystemPropertiesHelper;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagateIfPossible;

/**
 * Default implementation of {@link StagingRepositoryManager}.
 *
 */
@Named
@Singleton
public class DefaultStagingRepositoryManager
    extends ComponentSupport
    implements StagingRepositoryManager
{

  private final NexusConfiguration nexusConfiguration;

  private final RepositoryRegistry repositoryRegistry;

  private final TemplateManager templateManager;

  /**
   * Stays null unless the system property nexus.staging.storage.basedir is set, and null means the
   * template's own local storage is kept.
   */
  private final File storageBaseDir;

  @Inject
  public DefaultStagingRepositoryManager(final NexusConfiguration nexusConfiguration,
                                         final RepositoryRegistry repositoryRegistry,
                                         final TemplateManager templateManager)
      throws IOException
  {
    this.nexusConfiguration = checkNotNull(nexusConfiguration);
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
    this.templateManager = checkNotNull(templateManager);
    // The property is read only here, so changing it after the component is built has no effect;
    // an IOException from creating the directory fails construction.
    this.storageBaseDir = detectStorageBaseDir();
  }

  private File detectStorageBaseDir() throws IOException {
    final String dirName = SystemPropertiesHelper.getString("nexus.staging.storage.basedir", null);
    if (dirName != null) {
      // Trimming keeps surrounding whitespace in the property value out of the path.
      final File baseDir = new File(dirName.trim());
      // The parent of the "dummy" child is baseDir itself, so this creates baseDir and any missing
      // ancestors without creating a file named dummy.
      Files.createParentDirs(new File(baseDir, "dummy"));
      log.info("Using alternative base directory for staging repository storage: {}", baseDir);
      return baseDir;
    }
    else {
      return null;
    }
  }

  /**
   * An unknown template id (NoSuchTemplateIdException) and a null lookup result both become
   * StagingConfigurationException that names the template id.
   */
  private RepositoryTemplate getRepositoryTemplateForProfile(final CProfile profile)
      throws StagingConfigurationException, IOException
  {
    RepositoryTemplate template;
    try {
      template = (RepositoryTemplate) templateManager
          .getTemplate(RepositoryTemplate.class, profile.getRepositoryTemplateId());
    }
    catch (NoSuchTemplateIdException e) {
      throw new StagingConfigurationException(
          "Failed to create the repository template with ID='" + profile.getRepositoryTemplateId() + "'", e);
    }
    if (template == null) {
      throw new StagingConfigurationException("The repository template with ID='" + profile.getRepositoryTemplateId()
          + "' defined in profile ID='" + profile.getId()
          + "' does not exist");
    }
    return template;
  }

  @Override
  public Repository createCurrentRepositoryForProfile(final CProfile profile, final CStageRepository repository)
      throws StagingConfigurationException, IOException
  {
    RepositoryTemplate template = getRepositoryTemplateForProfile(profile);

    // The staging id becomes both id and name; for example, id "s-1" gives the name "s-1 (staging:
    // open)". While open, the repository is writable, hidden, unindexed and unsearchable, and
    // setRepositoryStaged later changes these.
    template.getConfigurableRepository().setId(repository.getId());
    template.getConfigurableRepository().setName(repository.getId() + " (staging: open)");
    template.getConfigurableRepository().setWritePolicy(RepositoryWritePolicy.ALLOW_WRITE);
    template.getConfigurableRepository().setUserManaged(false);
    template.getConfigurableRepository().setExposed(false);
    template.getConfigurableRepository().setIndexable(false);
    template.getConfigurableRepository().setSearchable(false);

    // Must come before create() so that the replaced local storage is part of the configuration
    // the repository is built from.
    maybeConfigureLocalStorage(repository, template);

    Repository result;
    try {
      result = template.create();
    }
    catch (ConfigurationException e) {
      throw new StagingConfigurationException("Unable to instantiate the repository template with ID='" + template
          .getId()
          + "' defined in profile ID='" + profile.getId() + "'", e);
    }

    // Reached only when create() succeeded, so a failed instantiation leaves nothing to save.
    nexusConfiguration.saveConfiguration();

    return result;
  }

  private void maybeConfigureLocalStorage(final CStageRepository repository, final RepositoryTemplate template)
      throws IOException
  {
    if (storageBaseDir != null) {
      // For base directory /data/stg and repository id s-1, the storage URL is the file: URL of
      // /data/stg/s-1, and the provider is "file".
      final File dir = new File(storageBaseDir, repository.getId());
      final String localStorageUrl = dir.toURI().toURL().toString();
      log.debug("Using alternative storage location for staging repository: {}, url: {}",
          repository.getId(), localStorageUrl);
      final CLocalStorage localStorage = new CLocalStorage();
      localStorage.setProvider("file");
      localStorage.setUrl(localStorageUrl);

      ((CRepository) template.getCoreConfiguration().getConfiguration(true)).setLocalStorage(localStorage);
    }
  }

  @Override
  public GroupRepository createCurrentRepositoryGroupForProfile(final CProfile profile, final CStageRepository repository,
                                                                final List<String> memberRepoIds)
      throws StagingConfigurationException, IOException
  {
    final RepositoryTemplate template = getRepositoryTemplateForProfile(profile);

    // check template type
    if (!GroupRepository.class.getName().equals(template.getRepositoryProviderRole())) {
      throw new StagingConfigurationException("Template defined for the Staging profile: "+profile.getName()+" is not a Repository Group Template");
    }

    template.getConfigurableRepository().setId(repository.getId());
    template.getConfigurableRepository().setName(repository.getId() + " (staging: group)");
    template.getConfigurableRepository().setUserManaged(false);
    template.getConfigurableRepository().setIndexable(true);
    // Unlike the open repository, the group is indexable and searchable from the start, and its
    // exposure is left as the template sets it.
    template.getConfigurableRepository().setSearchable(true);

    GroupRepository groupRepository;
    try {
      groupRepository = (GroupRepository) template.create();
      // The members are set after create(), and an id that matches no repository raises
      // NoSuchRepositoryException, which is reported below as a missing member.
      groupRepository.setMemberRepositoryIds(memberRepoIds);
    }
    catch (ConfigurationException e) {
      throw new StagingConfigurationException("Unable to instantiate the group repository template with ID='" + template
          .getId()
          + "' defined in profile ID='" + profile.getId() + "'", e);
    }
    catch (NoSuchRepositoryException e) {
      throw new StagingConfigurationException("Unable to instantiate the group repository template with ID='" + template
          .getId()
          + "' defined in profile ID='" + profile.getId() + "', could not find one of the member repositories", e);
    }

    nexusConfiguration.saveConfiguration();

    return groupRepository;
  }

  @Override
  public void setRepositoryStaged(final CProfile profile, final String repositoryId)
      throws StagingConfigurationException, IOException
  {
    // set closed repo online with read-only status
    try {
      // A missing repository raises NoSuchRepositoryException, which the catch-all below wraps.
      Repository repository = repositoryRegistry.getRepository(repositoryId);
      repository.setName(repositoryId + " (staging: closed)");
      repository.setWritePolicy(RepositoryWritePolicy.READ_ONLY);
      repository.setExposed(true);
      // One profile flag sets both indexing and searching of the closed repository.
      repository.setIndexable(profile.isRepositoriesSearchable());
      repository.setSearchable(profile.isRepositoriesSearchable());

      // add to configured groups
      for (final String groupId : profile.getTargetGroups()) {
        // The facet lookup fails if the target id is not a group, and that failure is also wrapped
        // below.
        final GroupRepository group = repositoryRegistry.getRepositoryWithFacet(groupId, GroupRepository.class);
        group.addMemberRepositoryId(repositoryId);
      }

      nexusConfiguration.saveConfiguration();
    }
    catch (Exception e) {
      // propagateIfPossible rethrows IOException and unchecked exceptions unchanged, so only the
      // other checked exceptions are wrapped.
      propagateIfPossible(e, IOException.class);
      throw new StagingConfigurationException(e);
    }
  }

  @Override
  public void setRepositoryGroupStaged(final CProfile profile, final String repositoryId)
      throws StagingConfigurationException, IOException
  {
    try {
      // simple check to verify we are configuring group
      repositoryRegistry.getRepositoryWithFacet(repositoryId, GroupRepository.class);
      for (String targetGroupId : profile.getTargetGroups()) {
        try {
          GroupRepository targetGroupRepo = repositoryRegistry.getRepositoryWithFacet(
              targetGroupId, GroupRepository.class
          );
          targetGroupRepo.addMemberRepositoryId(repositoryId);
        }
        catch (NoSuchRepositoryException e) {
          // Gives a message naming the failing target group, instead of the generic one from the
          // outer catch.
          throw new StagingConfigurationException("Failed to look up Target Group Repository: " + targetGroupId, e);
        }
      }
    }
    catch (ConfigurationException | NoSuchRepositoryException e) {
      throw new StagingConfigurationException("Unable to set staged the group ID='" + repositoryId
          + "' defined in profile ID='" + profile.getId() + "'",
          e);
    }
    // Outside the try, so the configuration is saved only after every target group has accepted
    // the member.
    nexusConfiguration.saveConfiguration();
  }

  @Override
  public void dropStageRepository(@Nullable final CProfile ignored, final String repositoryId)
      throws StagingConfigurationException, IOException
  {
    try {
      // The profile is not used; deletion and its exception handling match setRepositoryStaged.
      nexusConfiguration.deleteRepository(repositoryId, true);
    }
    catch (Exception e) {
      propagateIfPossible(e, IOException.class);
      throw new StagingConfigurationException(e);
    }
  }

  @Override
  @Deprecated
  public Repository getRepositoryForProfile(final CProfile profile, final String repositoryId)
      throws NoSuchRepositoryException
  {
    // The profile is ignored, and an unknown id raises NoSuchRepositoryException.
    return repositoryRegistry.getRepository(repositoryId);
  }
}
