/*
 * Picks a staging profile for a deploy request, then looks for an open repository in that profile
 * that the request can reuse. getProfile resolves the content class and the targets hit by the
 * request path, and keeps enabled profiles with an equivalent accept mode, a matching target,
 * repository type and conditions. In permissive mode it also drops profiles the user cannot open,
 * then returns the first survivor in the configured profile order. getStagingRepository checks
 * stored ip, userId and userAgent conditions, and the no-IP profile set is built lazily from a
 * comma-separated setting.
 */
package com.telralix.nexus.staging.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.DeployRequest;
import com.telralix.nexus.staging.ProfileMatchNotFoundException;
import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.ProfileSelector;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.registry.RepositoryTypeRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.targets.Target;
import org.sonatype.nexus.proxy.targets.TargetRegistry;
import org.sonatype.nexus.util.SystemPropertiesHelper;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Responsible for deploy request mapping to staging profile using DeployPatterns And Conditions. There are 3 steps in
 * which this is achieved: <ol> <li> filter in all profiles that has the same deployPattern as requested,
 * and are in process of "accepting" the deploy request <li> match the conditions, filter out those
 * that does all match the passed in request "property containers" <li> if more then one profile left, return the top
 * most // only if system property is not "permissive".
 *
 */
@Named
@Singleton
public class DefaultProfileSelector
    extends ComponentSupport
    implements ProfileSelector
{

  /**
   * Only this value changes getProfile; any other value, including the strict default, skips the
   * permission filter.
   */
  public static final String PERMISSIVE_STAGING_PROFILE = "permissive";

  public static final String STRICT_STAGING_PROFILE = "strict";

  public static final String NEXUS_STAGING_PROFILE_TRAVERSAL = "nexus.staging.profile.traversal";

  /**
   * Read once when the instance is constructed, so later changes to the system property do not
   * affect this selector.
   */
  private final String stagingProfileTraversal = SystemPropertiesHelper.getString(NEXUS_STAGING_PROFILE_TRAVERSAL, STRICT_STAGING_PROFILE);

  private final StagingConfiguration stagingConfiguration;

  private final StagingPermissionsHelper permissionsHelper;

  private final RepositoryTypeRegistry repositoryTypeRegistry;

  private final RepositoryRegistry repositoryRegistry;

  private final TargetRegistry targetRegistry;

  /**
   * Raw comma-separated profile names from the injected setting; may be null and is parsed only on
   * first use.
   */
  private String noIpStagingProfilesConfiguration;

  /**
   * Profile names whose stored ip condition is ignored when a repository is reused; null until
   * prepareNoIpProfileNameLookup runs, unless the test constructor supplies it.
   */
  private Set<String> noIpStagingProfiles;

  @Inject
  public DefaultProfileSelector(final StagingConfiguration stageConfiguration,
                                final StagingPermissionsHelper permissionsHelper,
                                final RepositoryTypeRegistry repositoryTypeRegistry,
                                final RepositoryRegistry repositoryRegistry,
                                final TargetRegistry targetRegistry,
                                final @Named("${nexus.no-ip-staging-profiles}") @Nullable String noIpStagingProfilesConfiguration)
  {
    this.stagingConfiguration = Preconditions.checkNotNull(stageConfiguration);
    this.permissionsHelper = Preconditions.checkNotNull(permissionsHelper);
    this.repositoryTypeRegistry = Preconditions.checkNotNull(repositoryTypeRegistry);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.targetRegistry = Preconditions.checkNotNull(targetRegistry);
    this.noIpStagingProfilesConfiguration = noIpStagingProfilesConfiguration;
  }

  /**
   * Takes the parsed set directly and leaves the raw setting null, so a null set becomes empty on
   * first use; only permissionsHelper is null-checked here.
   */
  @VisibleForTesting
  DefaultProfileSelector(Set<String> noIpStagingProfiles,
                         RepositoryRegistry repositoryRegistry,
                         RepositoryTypeRegistry repositoryTypeRegistry,
                         StagingConfiguration stagingConfiguration,
                         StagingPermissionsHelper permissionsHelper,
                         TargetRegistry targetRegistry)
  {
    this.noIpStagingProfiles = noIpStagingProfiles;
    this.repositoryRegistry = repositoryRegistry;
    this.repositoryTypeRegistry = repositoryTypeRegistry;
    this.stagingConfiguration = stagingConfiguration;
    this.permissionsHelper = Preconditions.checkNotNull(permissionsHelper);
    this.targetRegistry = targetRegistry;
  }

  // == ProfileSelector iface

  @Override
  public CProfile getProfile(final DeployRequest deployRequest)
      throws ProfileSelectionException, StagingConfigurationException, IOException
  {
    // Step 1: filter based on AcceptMode and DeployPatterns
    final ContentClass requestContentClass =
        repositoryTypeRegistry.getRepositoryContentClass(Repository.class, deployRequest.getRepositoryType());
    // A repository type the registry does not know gives null and ends in the final "Unknown
    // repository type" exception.
    if (requestContentClass != null) {
      final Set<Target> hitTargets =
          targetRegistry.getTargetsForContentClassPath(requestContentClass, deployRequest.getPath());
      // With no target hit, no profile can pass, because each profile is tested against a single
      // repository target ID.
      if (hitTargets.size() > 0) {
        final Set<String> hitTargetIds = Sets.newHashSetWithExpectedSize(hitTargets.size());
        for (Target t : hitTargets) {
          hitTargetIds.add(t.getId());
        }

        final List<CProfile> profileList = Lists.newArrayList(stagingConfiguration.listProfiles());
        final Map<String, CProfile> profileMap = Maps.newHashMapWithExpectedSize(profileList.size());
        // Example: a DEPLOY request keeps DEPLOY and BOTH profiles and drops UPLOAD ones; profiles
        // with auto staging disabled are never candidates, and a duplicate ID keeps the later
        // profile.
        for (CProfile p : profileList) {
          if (!p.isAutoStagingDisabled() && AcceptMode.isEquivalent(deployRequest.getAcceptMode(), p.getMode())) {
            profileMap.put(p.getId(), p);
          }
        }
        final Iterator<CProfile> pmIter = profileMap.values().iterator();
        while (pmIter.hasNext()) {
          final CProfile profile = pmIter.next();
          // A profile survives only if its target is among the hit targets and its repository type
          // equals the request's.
          boolean ok = hitTargetIds.contains(profile.getRepositoryTargetId())
              && deployRequest.getRepositoryType().equals(profile.getRepositoryType());

          // now match conditions
          for (CCondition profileCondition : profile.getConditions()) {
            final String requestConditionValue =
                deployRequest.getMatchedProperties().get(profileCondition.getType());
            ok = ok && StringUtils.equals(profileCondition.getValue(), requestConditionValue);
          }

          if (!ok) {
            pmIter.remove();
          }
        }

        // in permissive mode, drop the profiles the current user cannot open
        if ("permissive".equals(stagingProfileTraversal)) {
          final Iterator<CProfile> ppmIter = profileMap.values().iterator();
          while (ppmIter.hasNext()) {
            final CProfile profile = ppmIter.next();
            if (!permissionsHelper.canOpen(profile)) {
              ppmIter.remove();
            }
          }
        }
        if (profileMap.size() > 0) {
          // if more than one left, use order and pick the first eligible
          final List<String> order = stagingConfiguration.listProfileOrder();
          // A survivor missing from the order list leads to StagingConfigurationException rather
          // than a match-not-found error.
          for (String profileId : order) {
            if (profileMap.containsKey(profileId)) {
              final CProfile profile = profileMap.get(profileId);
              log.trace("Selected profile ID='{}' for staging deployment request", profile.getId());
              return profile;
            }
          }
          // oops
          throw new StagingConfigurationException(
              "Matched a set of profiles and none of them found in profile order?");
        }
        else {
          // Reached when the match filters or the permission check removed every profile.
          throw new ProfileMatchNotFoundException("Cannot find a matching staging profile");
        }
      }
      else {
        throw new ProfileMatchNotFoundException("Deployment did not hit any target, cannot select profile");
      }
    }
    else {
      throw new ProfileMatchNotFoundException("Unknown repository type");
    }
  }

  @Override
  public CStageRepository getStagingRepository(final DeployRequest request, final CProfile profile) {
    // Must run first, because the loop below reads noIpStagingProfiles.
    prepareNoIpProfileNameLookup();
    // Collects the profile's staging repositories by running getRepositoriesForProfiles inside
    // stagingConfiguration.browse.
    List<CStageRepository> repos = stagingConfiguration.browse(new ConfigurationFunctionSupport<List<CStageRepository>>()
    {
      @Override
      protected List<CStageRepository> doApply() throws Exception {
        return getRepositoriesForProfiles(profile);
      }
    });

    // The first repository that passes every check is returned, so list order decides between
    // several reusable ones.
    for (CStageRepository stageRepo : repos) {
      if (RepositoryState.open.name().equals(stageRepo.getState())) {
        // explicitly created repositories are not candidates for deployments
        if (stageRepo.isExplicitlyCreated()) {
          continue;
        }
        // Looked up by profile name, not ID, so the configured list must hold names.
        final boolean supportingNoIp = noIpStagingProfiles.contains(profile.getName());
        // Each stored condition constrains only when it is non-empty. Example: a stored userId u1
        // with request userId u2 fails, while an empty stored ip accepts any request ip.
        if ((supportingNoIp || compareConditions(getConditionValue(stageRepo, "ip"),
                request.getMatchedProperties().get("ip")))
            && compareConditions(getConditionValue(stageRepo, "userId"),
            request.getMatchedProperties().get("userId"))
            && compareConditions(getConditionValue(stageRepo, "userAgent"),
            request.getMatchedProperties().get("userAgent")))
        {
          try {
            // Confirms the repository still exists in the registry; any throwable from the lookup
            // skips this candidate instead of failing the call.
            repositoryRegistry.getRepository(stageRepo.getId());
            return stageRepo;
          }
          catch (Throwable e) {
            // not found, skip it
          }
        }
      }
    }

    // Null means there is no reusable open repository, and the caller must handle that case.
    return null;
  }

  /**
   * Builds the set once per instance; later calls return at once because the field is already
   * non-null.
   */
  private void prepareNoIpProfileNameLookup() {
    if (noIpStagingProfiles == null) {
      if (StringUtils.isEmpty(noIpStagingProfilesConfiguration)) {
        noIpStagingProfiles = ImmutableSet.of();
      }
      else {
        // Splits on commas without trimming, so "a, b" yields "a" and " b", and a profile named b
        // is not matched.
        noIpStagingProfiles = ImmutableSet.copyOf(noIpStagingProfilesConfiguration.split(","));
      }
    }
  }

  /**
   * A null or empty stored value matches anything; otherwise an exact, case-sensitive match is
   * required, and a null request value fails.
   */
  protected boolean compareConditions(final String conditionValue, final String requestValue) {
    return StringUtils.isEmpty(conditionValue) || conditionValue.equals(requestValue);
  }

  /**
   * Returns the value of the first condition of the given type, or null when the repository has no
   * condition of that type.
   */
  protected String getConditionValue(final CStageRepository stageRepo, final String conditionType) {
    CCondition cond = null;
    for (CCondition condition : stageRepo.getConditions()) {
      if (condition.getType().equals(conditionType)) {
        cond = condition;
        break;
      }
    }
    if (cond != null) {
      return cond.getValue();
    }
    else {
      return null;
    }
  }

}
