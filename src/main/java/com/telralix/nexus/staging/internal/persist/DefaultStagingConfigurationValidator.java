/*
 * Checks staging profiles, the profile order and the staging repository list before a
 * configuration is accepted, and reports problems in a ValidationResponse. validateModel drives a
 * full check: it validates every profile against one shared StagingValidationContext, then checks
 * the profile order against the ids those calls registered, then looks up each staging repository
 * in the RepositoryRegistry. Each profile check records its id and name in the context, so a later
 * profile with the same id or name is flagged. Unknown repositories only produce warnings, but
 * they are also removed from the configuration's own list.
 */
package com.telralix.nexus.staging.internal.persist;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.Configuration;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

/**
 * Default implementation of StagingConfigurationValidator
 *
 */
@Named
@Singleton
public class DefaultStagingConfigurationValidator
    implements StagingConfigurationValidator
{
  
  /**
   * Used only to check that each configured staging repository id is known; a failed lookup is
   * what marks a repository as invalid.
   */
  private final RepositoryRegistry repoRegistry;

  @Inject
  public DefaultStagingConfigurationValidator(final RepositoryRegistry repoRegistry) {
    super();
    this.repoRegistry = Preconditions.checkNotNull(repoRegistry);
  }

  private void addValidationError(ValidationResponse response, String field, String errorMessage) {
    final ValidationMessage msg = new ValidationMessage(field, errorMessage);
    response.addValidationError(msg);
  }

  @Override
  public ValidationResponse validateProfile(StagingValidationContext ctx, CProfile profile, boolean update) {
    // With no context given, a fresh empty one is used, so the uniqueness checks below only see
    // what earlier calls registered in that same context.
    if (ctx == null) {
      ctx = new StagingValidationContext();
    }
    ValidationResponse response = new ValidationResponse();
    if (profile == null) {
      addValidationError(response, "*", "No configuration available to validate");
      return response;
    }
    // A group-mode profile does not need a repository target id or a promotion repository, and
    // this flag is also compared with the stored group state on update.
    boolean isGroup = (AcceptMode.GROUP.matches(profile.getMode()));
    
    // id check
    if (StringUtils.isEmpty(profile.getId())) {
      addValidationError(response, "id", "Profile ID cannot be empty.");
    }
    else if (!update && ctx.getProfileIds().contains(profile.getId())) {
      // Only a create can clash on id, because an updated profile is expected to be registered in
      // the context already.
      addValidationError(response, "id", "Profile ID is already in use: "+profile.getId());
    }
    // name check
    if (StringUtils.isEmpty(profile.getName())) {
      addValidationError(response, "name", "Profile Name cannot be empty.");
    }
    else if ((update && ctx.isProfileNameInUse(profile.getId(), profile.getName()))
        || !update && ctx.getProfileNames().contains(profile.getName())) {
      // On update the profile's own entry is skipped, so if the context maps p1 to "Releases",
      // renaming nothing on p1 passes, but giving p2 the name "Releases" fails; on create, any
      // name already in the context fails.
      addValidationError(response, "name", "Profile Name is already in use: "+profile.getName());
    }
    // template Id
    if (StringUtils.isEmpty(profile.getRepositoryTemplateId())) {
      addValidationError(response, "repositoryTemplateId", "A valid repository template Id is required.");
    }
    // target ID
    if (!isGroup && StringUtils.isEmpty(profile.getRepositoryTargetId())) {
      addValidationError(response, "repositoryTargetId", "A valid repository target Id is required.");
    }
    // group
    if (profile.getTargetGroups().size() == 0) {
      addValidationError(response, "targetGroups", "At least one target group is required.");
    }
    // accept mode
    if (StringUtils.isEmpty(profile.getMode())) {
      addValidationError(response, "mode", "Accept Mode is required field.");
    }
    else if (update) {
      // The previous group state comes only from ids that the caller put into the context through
      // addGroupProfileId, since this method never adds to that set.
      boolean wasGroup = (ctx.getGroupProfileIds().contains(profile.getId()));
      if (isGroup && !wasGroup) {
        addValidationError(response, "mode", "Accept Mode cannot be change to Group.");
      }
      if (!isGroup && wasGroup) {
        addValidationError(response, "mode", "Accept Mode cannot be change from Group.");
      }
    }
    
    //Promote target repository
    if (!isGroup && StringUtils.isEmpty(profile.getPromoteTargetRepository())) {
      addValidationError(response, "promotionTargetRepository", "Promotion Repository is a required field.");
    }
    // Registration happens even when errors were found, so a later profile in the same context
    // still clashes with this one; the context ignores empty ids and names.
    ctx.addProfileId(profile.getId());
    ctx.addProfileName(profile.getId(), profile.getName());
    return response;
  }

  @Override
  public ValidationResponse validateProfileOrder(StagingValidationContext ctx, List<String> profileOrder) {
    if (ctx == null) {
      ctx = new StagingValidationContext();
    }
    ValidationResponse response = new ValidationResponse();
    // Holds ids already seen in the order, so ["a","b","a"] with a and b registered gives exactly
    // one duplicate error for the second "a".
    Set<String> foundIds = Sets.newHashSet();
    for (String profileId : profileOrder) {
      // An id is valid only if a profile check registered it in this context, which is why
      // validateModel checks all profiles before the order.
      if (!ctx.getProfileIds().contains(profileId)) {
        addValidationError(response, "profileOrder", "An invalid profile id ("+profileId+") was found in the profile order.");
      }
      else if (foundIds.contains(profileId)) {
        addValidationError(response, "profileOrder", "A profile id ("+profileId+") was found in the order twice.");
      }
      else {
        foundIds.add(profileId);
      }
    }
    return response;
  }

  @Override
  public ValidationResponse validateModel(ValidationRequest<Configuration> request) {
    // One context is shared by every profile check and the order check, so uniqueness is enforced
    // across the whole configuration.
    StagingValidationContext context = new StagingValidationContext();
    ValidationResponse response = new ValidationResponse();
    Configuration configuration = request.getConfiguration();
    if (configuration != null) {
      for (CProfile profile : configuration.getProfiles()) {
        response.append(validateProfile(context, profile, false));
      }
      response.append(validateProfileOrder(context, configuration.getProfileOrder()));
      // Runs last and can remove entries from the configuration's repository list, so the
      // configuration itself is changed as well as reported on.
      response.append(validateRepositoryList(configuration.getRepositories()));
    }
    else {
      addValidationError(response, "*", "No configuration available to validate");
    }
    return response;
  }

  /**
   * Checks the list of staging repositories against the Nexus Repository Registry; any repositories
   * unknown to the registry are added to the warnings in the ValidationResponse and removed from the given list.
   * 
   * @param repositories 
   * @return
   */
  private ValidationResponse validateRepositoryList(List<CStageRepository> repositories) {
    ValidationResponse response = new ValidationResponse();
    // Invalid entries are gathered first and removed afterwards, because removing from the list
    // while the for-each loop walks it would break the iteration.
    Set<CStageRepository> invalidRepos = Sets.newHashSet();
    // first collect all the configured staging repositories that are not known to the registry
    for (CStageRepository repo : repositories) {
      try {
        // The returned repository is not used; only the NoSuchRepositoryException matters here.
        repoRegistry.getRepository(repo.getId());
      }
      catch (NoSuchRepositoryException e) {
        invalidRepos.add(repo);
      }
    }
    // warn about and remove the missing configured repos
    if (!invalidRepos.isEmpty()) {
      for (CStageRepository repo : invalidRepos) {
        ValidationMessage msg = new ValidationMessage(
            "repositories", 
            "Staging Repository '"+repo.getId()+"' is not a valid repository, removing from configuration.");
        // Missing repositories are warnings rather than errors, so they do not by themselves make
        // the response report a failure.
        response.addValidationWarning(msg);
        repositories.remove(repo);
      }
    }
    return response;
  }


}
