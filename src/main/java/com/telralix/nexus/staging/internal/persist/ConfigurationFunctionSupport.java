/*
 * Runs a unit of work against one Configuration: apply stores the given configuration in the
 * config field for the duration of doApply and clears it afterwards, so every helper here reads
 * and edits that same instance and only works while doApply is running. The lookup helpers scan
 * profiles, repositories and activity records linearly by id. The required-entry and
 * required-state variants throw IllegalStateException through Preconditions.checkState. Other
 * helpers change repositories and activity records in place. Whether those changes are written out
 * depends on the caller that passed the configuration in.
 */
package com.telralix.nexus.staging.internal.persist;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.persist.model.CActivity;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CRepositoryActivity;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.Configuration;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Support abstract class for {@link com.telralix.nexus.staging.internal.persist.StagingConfiguration.ConfigurationFunction} implementations.
 */
public abstract class ConfigurationFunctionSupport<T>
    implements StagingConfiguration.ConfigurationFunction<T>
{
  /**
   * Non-null only while apply is running; the helpers dereference it directly, so they can only be
   * used from within doApply.
   */
  protected Configuration config;

  @Override
  @Nullable
  public final T apply(final Configuration config) throws Exception {
    this.config = config;
    try {
      return doApply();
    }
    finally {
      // Runs in finally so the reference is cleared even when doApply throws, and no configuration
      // is kept between calls.
      this.config = null;
    }
  }

  /**
   * Subclasses do their work here, reading and changing config through the helpers below; apply
   * returns whatever this returns.
   */
  @Nullable
  protected abstract T doApply() throws Exception;

  //
  // Utilities
  //

  protected Date now() {
    // TODO: Consider injection of Time component
    return new Date();
  }

  /**
   * Returns the first profile whose id equals profileId, or null when none does; profileId must
   * not be null because equals is called on it.
   */
  @Nullable
  protected CProfile findProfile(final String profileId) {
    for (CProfile profile : config.getProfiles()) {
      if (profileId.equals(profile.getId())) {
        return profile;
      }
    }
    return null;
  }

  /**
   * Like findProfile, but an absent id throws IllegalStateException with the message "Missing
   * staging profile: <id>".
   */
  protected CProfile getProfile(final String profileId) {
    CProfile profile = findProfile(profileId);
    Preconditions.checkState(profile != null, "Missing staging profile: %s", profileId);
    return profile;
  }

  /**
   * Builds a new map keyed by id; if two profiles share an id, the later one in list order is the
   * one kept.
   */
  protected Map<String, CProfile> getProfiles() {
    final Map<String, CProfile> profiles = Maps.newHashMapWithExpectedSize(config.getProfiles().size());
    for (CProfile profile : config.getProfiles()) {
      profiles.put(profile.getId(), profile);
    }
    return profiles;
  }

  /**
   * Passes when RepositoryState.matches accepts the repository's stored state string for any of
   * the given states; otherwise throws IllegalStateException naming the repository and the states.
   */
  protected void ensureRepositoryInState(final CStageRepository repository, final RepositoryState... states) {
    Preconditions.checkState(RepositoryState.matches(repository.getState(), states),
        "Repository %s is not in states: %s", repository.getId(), states);
  }

  protected List<CStageRepository> getRepositories() {
    // The returned list is a new list, so adding or removing entries in it leaves the
    // configuration's list unchanged; the repository objects themselves are shared.
    return Lists.newArrayList(config.getRepositories());
  }

  @Nullable
  protected CStageRepository findRepository(final String repositoryId) {
    for (CStageRepository repository : config.getRepositories()) {
      if (repositoryId.equals(repository.getId())) {
        return repository;
      }
    }
    return null;
  }

  /**
   * Stamps the current time on the repository with this id; an unknown id does nothing.
   */
  protected void repositoryUpdated(final String repositoryId) {
    final CStageRepository repository = findRepository(repositoryId);
    if (repository != null) {
      repository.setUpdated(new Date());
    }
  }

  protected CStageRepository getRepository(final String repositoryId) {
    CStageRepository repository = findRepository(repositoryId);
    Preconditions.checkState(repository != null, "Missing staging repository: %s", repositoryId);
    return repository;
  }

  /**
   * Combines both checks: an unknown id fails with "Missing staging repository", and a known
   * repository in another state fails with the states message.
   */
  protected CStageRepository getRepository(final String repositoryId, final RepositoryState... states) {
    CStageRepository repository = getRepository(repositoryId);
    ensureRepositoryInState(repository, states);
    return repository;
  }

  /**
   * Removes the first match through the iterator, so the configuration's own list shrinks; returns
   * false when no id matched.
   */
  protected boolean deleteRepository(final String repositoryId) {
    final Iterator<CStageRepository> iter = config.getRepositories().iterator();
    while (iter.hasNext()) {
      CStageRepository repository = iter.next();
      Preconditions.checkState(repository != null);
      if (repository.getId().equals(repositoryId)) {
        iter.remove();
        return true;
      }
    }
    return false;
  }
  
  /**
   * Collects the profile ids into a set, then keeps repositories whose profileId is in it, in
   * configuration order; passing no profiles yields an empty list.
   */
  protected List<CStageRepository> getRepositoriesForProfiles(final CProfile... profiles) {
    Set<String> profileIds = Sets.newHashSet();
    for (CProfile profile : profiles) {
      profileIds.add(profile.getId());
    }

    List<CStageRepository> repositories = Lists.newArrayList();
    for (CStageRepository r : config.getRepositories()) {
      if (profileIds.contains(r.getProfileId())) {
        repositories.add(r);
      }
    }

    return repositories;
  }

  protected void repositoryState(final CStageRepository repository, final RepositoryState state) {
    // Stored as the enum's toString text, which is the string ensureRepositoryInState later hands
    // to RepositoryState.matches.
    repository.setState(state.toString());
  }

  protected void maybeSetDescription(final CStageRepository repository, final @Nullable String description) {
    // A null or blank description keeps the current one: "  " leaves it unchanged, while "release
    // 1" replaces it.
    repository.setDescription(StringUtils.defaultIfBlank(description, repository.getDescription()));
  }

  /**
   * Returns the existing record for the repository. Otherwise it builds a new record with the id
   * set and adds it to the configuration only when create is true; with false the caller gets a
   * record that is not stored.
   */
  protected CRepositoryActivity getRepositoryActivity(final String repositoryId, final boolean create) {
    for (CRepositoryActivity activity : config.getRepositoryActivities()) {
      if (repositoryId.equals(activity.getRepositoryId())) {
        return activity;
      }
    }
    final CRepositoryActivity activity = new CRepositoryActivity();
    activity.setRepositoryId(repositoryId);
    if (create) {
      config.addRepositoryActivity(activity);
    }
    return activity;
  }

  /**
   * Only the first record for repositoryId is searched. Walking backwards returns the most
   * recently appended activity with that name. Throws IllegalStateException when there is no
   * record or no matching activity.
   */
  protected CActivity findActivityByName(final String repositoryId, final String name) {
    for (CRepositoryActivity repoActivity : config.getRepositoryActivities()) {
      if (repositoryId.equals(repoActivity.getRepositoryId())) {
        List<CActivity> activities = repoActivity.getActivities();

        // searching from the end of array
        for (int i = activities.size() - 1; i >= 0; i--) {
          CActivity activity = activities.get(i);
          if (name.equals(activity.getName())) {
            return activity;
          }
        }

        // stop, no activity was found
        break;
      }
    }

    throw new IllegalStateException(String.format("Missing activity: %s (%s)", name, repositoryId));
  }
}
