/*
 * Builds staging repository ids of the form `<prefix>-<n>`. The prefix is a cleaned-up form of the
 * profile name, and n is the profile's repository id sequence after incrementing it. The increment
 * and formatting run together in one `stagingConfiguration.apply` callback. If the result matches
 * an id already in the repository registry, a fresh id is generated by calling again.
 */
package com.telralix.nexus.staging.internal;

import com.telralix.nexus.staging.StagingRepositoryIDBuilder;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.TestAccessible;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.lang.Character.isDigit;
import static java.lang.Character.isLetter;
import static org.codehaus.plexus.util.StringUtils.isAlphanumeric;

/**
 * Default implementation of {@link StagingRepositoryIDBuilder}.
 */
@Named
@Singleton
public class DefaultStagingRepositoryIDBuilder
    extends ComponentSupport
    implements StagingRepositoryIDBuilder
{
  private final StagingConfiguration stagingConfiguration;

  private final RepositoryRegistry repositoryRegistry;

  @Inject
  public DefaultStagingRepositoryIDBuilder(final StagingConfiguration stagingConfiguration,
                                           final RepositoryRegistry repositoryRegistry)
  {
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
    this.stagingConfiguration = checkNotNull(stagingConfiguration);
  }

  @Override
  public String nextId(final String profileId) {
    checkNotNull(profileId);
    log.trace("Finding next repository ID for profile: {}", profileId);

    String repoId = stagingConfiguration.apply(new ConfigurationFunctionSupport<String>()
    {
      @Override
      protected String doApply() throws Exception {
        CProfile profile = getProfile(profileId);
        // Increment sequence, set, pass along to next method
        int i = nextSequenceValue(profile);

        String prefix = repositoryPrefix(profile.getName());

        // Example: a profile named "My Repo" with sequence 41 is bumped to 42, giving
        // "my_repo-42".
        return String.format("%s-%s", prefix, i);
      }
    });

    if (repositoryRegistry.repositoryIdExists(repoId)) {
      // an existing repository already uses this ID, so skip it and take the next one
      log.warn("Staging repository ID conflict with existing repository: {}; skipping ID", repoId);
      // Each retry increments the sequence again, so a conflicting id is skipped for good. The
      // recursion is as deep as the run of consecutive conflicts.
      return nextId(profileId);
    }

    log.trace("Nexus repository ID: {}", repoId);
    return repoId;
  }

  /**
   * Increments and returns next sequence value for profile.
   */
  @TestAccessible
  int nextSequenceValue(final CProfile profile) {
    int i = profile.getRepositoryIdSequence();
    // At `Integer.MAX_VALUE` this throws `IllegalStateException` instead of wrapping to a negative
    // sequence.
    checkState(i != Integer.MAX_VALUE, "Staging repository ID sequence overflow");
    i++;
    profile.setRepositoryIdSequence(i);

    return i;
  }

  @TestAccessible
  String repositoryPrefix(final String name) {
    // Example: " Team Alpha! " is lowercased and trimmed to "team alpha!", then becomes
    // "team_alpha!". It is not all letters or digits, so the loop drops the '!' and gives
    // "team_alpha".
    String result = name.toLowerCase().trim().replace(' ', '_');

    if (isAlphanumeric(result)) {
      return result;
    }

    // remove weird characters that will mess up path processing
    StringBuilder buff = new StringBuilder();
    for (char c : result.toCharArray()) {
      // Only spaces become underscores; other characters outside letters, digits, '_' and '-' are
      // removed. `isLetter` also keeps non-ASCII letters.
      if (isDigit(c) || isLetter(c) || c == '_' || c == '-') {
        buff.append(c);
      }
    }

    return buff.toString();
  }
}
