/*
 * Handles a user's bundle upload from start to finish. The upload is wrapped in a
 * DefaultStagingBundle, and every entry is checked to map to Maven coordinates. Each entry is then
 * stored into a staging repository chosen through its profile, and entries resolving to the same
 * profile share one repository, started on first use. Afterwards each created repository is closed
 * in turn; if closing fails staging rules, all of them are dropped and the error is rethrown. The
 * bundle is closed on every outcome, which removes its temporary file.
 */
package com.telralix.nexus.staging.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.ProfileSelector;
import com.telralix.nexus.staging.StagingBundle;
import com.telralix.nexus.staging.StagingBundleException;
import com.telralix.nexus.staging.StagingBundleManager;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.StagingRulesFailedException;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rest.RestDeployRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.fileupload.FileItem;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.maven.ArtifactStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Default {@link StagingBundleManager} component.
 */
@Named
@Singleton
public class DefaultStagingBundleManager
    extends ComponentSupport
    implements StagingBundleManager
{
  private final NexusConfiguration nexusConfiguration;

  private final StagingManager stagingManager;

  private final ProfileSelector profileSelector;

  private final RepositoryRegistry repositoryRegistry;

  private final GavCalculator gavCalculator;

  private final StagingConfig stagingConfig;

  @Inject
  public DefaultStagingBundleManager(NexusConfiguration nexusConfiguration, StagingManager stagingManager,
                                     ProfileSelector profileSelector, RepositoryRegistry repositoryRegistry,
                                     @Named("maven2") GavCalculator gavCalculator, StagingConfig stagingConfig)
  {
    // Each dependency is required, and a null one fails construction with a NullPointerException.
    this.nexusConfiguration = Preconditions.checkNotNull(nexusConfiguration);
    this.stagingManager = Preconditions.checkNotNull(stagingManager);
    this.profileSelector = Preconditions.checkNotNull(profileSelector);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.gavCalculator = Preconditions.checkNotNull(gavCalculator);
    this.stagingConfig = Preconditions.checkNotNull(stagingConfig);
  }

  @Override
  public Set<String> storeBundle(final FileItem item, final String userId, final String userIpAddress,
                                 final String userAgent)
      throws Exception
  {
    log.info("User initiated bundle upload started (u={}, ip={}, ua={})", userId, userIpAddress, userAgent);

    // The bundle is built before the try, so a constructor failure leaves nothing to close here;
    // the constructor cleans up after itself when the POM cannot be read.
    final StagingBundle bundle = new DefaultStagingBundle(item, nexusConfiguration.getTemporaryDirectory());
    try {
      try {
        // Validation covers all entries before any repository is started, so a bundle with one bad
        // entry creates no repositories.
        checkAllEntriesValid(bundle);
      }
      catch (StagingBundleException e) {
        log.info("Bundle rejected, it has invalid content: " + e.getMessage());
        throw e;
      }

      // Only non-empty user details go into the map that is passed with each deploy request.
      final Map<String, String> systemProperties = Maps.newHashMap();
      if (!Strings.isNullOrEmpty(userIpAddress)) {
        systemProperties.put("ip", userIpAddress);
      }
      if (!Strings.isNullOrEmpty(userId)) {
        systemProperties.put("userId", userId);
      }
      if (!Strings.isNullOrEmpty(userAgent)) {
        systemProperties.put("userAgent", userAgent);
      }

      // Maps profile id to staging repository id; for example, three entries all matching profile
      // A start one repository and are all stored into it.
      final Map<String, String> profileRepositoryMapping = Maps.newHashMap();
      for (String entry : bundle.listEntryNames()) {
        // Each entry is described as a maven2 create request at its Maven path, so the profile
        // selector can pick a profile for it.
        final RestDeployRequest deployRequest =
            new RestDeployRequest(bundle.getMavenPath(entry), "maven2", Action.create, AcceptMode.UPLOAD,
                systemProperties, null);

        final CProfile profile = profileSelector.getProfile(deployRequest);
        final String repositoryId;
        if (profileRepositoryMapping.containsKey(profile.getId())) {
          repositoryId = profileRepositoryMapping.get(profile.getId());
        }
        else {
          repositoryId = stagingManager.startStaging(profile, deployRequest, "Bundle upload");
          profileRepositoryMapping.put(profile.getId(), repositoryId);
        }

        final MavenRepository repository =
            repositoryRegistry.getRepositoryWithFacet(repositoryId, MavenRepository.class);

        log.debug("Storing: {}", bundle.getMavenPath(entry));

        // Coordinates come from the staging repository's own GAV calculator here, while
        // checkAllEntriesValid uses the injected maven2 one.
        final Gav gav = repository.getGavCalculator().pathToGav(bundle.getMavenPath(entry));
        final ArtifactStoreRequest storeRequest = new ArtifactStoreRequest(repository, gav, true);

        if (stagingConfig.shouldCreateChecksums()) {
          repository.storeItemWithChecksums(storeRequest, bundle.getInputStream(entry), null);
        }
        else {
          repository.storeItem(storeRequest, bundle.getInputStream(entry), null);
        }
      }

      // close repositories
      try {
        log.info("User initiated bundle upload finished, closing created repositories: {}; {}",
            profileRepositoryMapping.values(), systemProperties);
        // Repositories are closed in the map's iteration order, and the returned set holds every
        // repository id this upload used.
        closeBundleStagingRepositories(profileRepositoryMapping.values());
        return Sets.newHashSet(profileRepositoryMapping.values());
      }
      catch (StagingRulesFailedException e) {
        // close failure, it has staging rules failed
        log.info(
            "User initiated bundle upload has failing staging rules, dropping created repository: {}; {}, {}/{}",
            profileRepositoryMapping.values(), systemProperties, e.getClass().getName(), e.getMessage()
        );
        // The rule failure message becomes the drop description, and the original exception is
        // rethrown afterwards.
        dropBundleStagingRepositories(profileRepositoryMapping.values(), e.getMessage());
        throw e;
      }
    }
    finally {
      // The bundle's jar is closed and its temporary copy deleted, whatever the outcome.
      bundle.close();
    }
  }

  /**
   * Collects every entry whose Maven path the maven2 calculator cannot turn into coordinates, so
   * the exception message names all of them at once rather than only the first.
   */
  private void checkAllEntriesValid(final StagingBundle bundle) throws StagingBundleException {
    final List<String> invalidArtifacts = Lists.newArrayList();
    for (String entry : bundle.listEntryNames()) {
      final Gav gav = gavCalculator.pathToGav(bundle.getMavenPath(entry));
      if (gav == null) {
        invalidArtifacts.add(entry);
      }
    }
    if (!invalidArtifacts.isEmpty()) {
      throw new StagingBundleException("Invalid maven artifacts: " + invalidArtifacts);
    }
  }

  private void dropBundleStagingRepositories(final Collection<String> stagingRepositoryIds,
                                             final String description) throws Exception
  {
    for (String stagingRepositoryId : stagingRepositoryIds) {
      stagingManager.dropStagingRepository(stagingRepositoryId, description, false, false, false);
    }
  }

  /**
   * Every repository gets the same fixed description, and the first closeStaging that throws ends
   * the loop.
   */
  private void closeBundleStagingRepositories(final Collection<String> stagingRepositoryIds) throws Exception {
    final String description = "Close staging repository automatically for uploaded bundle.";
    for (String stagingRepositoryId : stagingRepositoryIds) {
      stagingManager.closeStaging(stagingRepositoryId, description);
    }
  }

}
