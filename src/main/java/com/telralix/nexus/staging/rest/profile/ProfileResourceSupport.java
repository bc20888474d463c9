/*
 * Converts staging profiles between the REST DTO and the stored CProfile model, and checks a
 * stored profile before it is accepted. restToNexusModel copies an incoming DTO into a new
 * CProfile and trims the name. nexusToRestModel builds the outgoing DTO and adds resource and
 * deploy URIs taken from the request, plus the profile's place in the configured profile order.
 * validateProfile checks the repository template, then each target group, then every injected
 * ProfileValidator, and throws InvalidConfigurationException at the first failure.
 */
package com.telralix.nexus.staging.rest.profile;

import com.telralix.nexus.staging.api.dto.StagingProfileDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileRequestDTO;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CProperty;
import com.telralix.nexus.staging.rest.StagingResourceSupport;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.rest.NoSuchRepositoryAccessException;
import org.sonatype.nexus.templates.NoSuchTemplateIdException;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;

/**
 * Populate Staging Profile data for REST.
 */
public abstract class ProfileResourceSupport
    extends StagingResourceSupport
{

  /**
   * Set through setProfileValidators and read directly by the last loop of validateProfile, so it
   * must be injected before any validation runs.
   */
  private List<ProfileValidator> profileValidators;

  @Override
  public Object getPayloadInstance() {
    // Default body type for profile writes; the drop, finish and promote resources override it
    // with StagingPromoteRequestDTO.
    return new StagingProfileRequestDTO();
  }

  @Inject
  public void setProfileValidators(final List<ProfileValidator> profileValidators) {
    this.profileValidators = profileValidators;
  }

  /**
   * Copies field by field into a fresh CProfile and does no checking of its own. The collection
   * and property loops iterate the DTO getters directly, so those must return non-null
   * collections.
   */
  protected CProfile restToNexusModel(final StagingProfileDTO model)
  {
    final CProfile profile = new CProfile();

    profile.setId(model.getId());

    profile.setName(model.getName());
    // Only the name is normalised: " Releases " is stored as "Releases", and a null name stays
    // null.
    if (profile.getName() != null) {
      profile.setName(profile.getName().trim());
    }

    profile.setRepositoryTargetId(model.getRepositoryTargetId());

    profile.setRepositoryTemplateId(model.getRepositoryTemplateId());

    profile.setRepositoryType(model.getRepositoryType());

    profile.setFinishNotifyEmails(model.getFinishNotifyEmails());
    profile.setPromotionNotifyEmails(model.getPromotionNotifyEmails());
    profile.setDropNotifyEmails(model.getDropNotifyEmails());

    profile.setAutoStagingDisabled(model.isAutoStagingDisabled());

    profile.setRepositoriesSearchable(model.isRepositoriesSearchable());

    // The DTO's promotionTargetRepository feeds the model's promoteTargetRepository unchanged.
    profile.setPromoteTargetRepository(model.getPromotionTargetRepository());

    profile.setDropNotifyCreator(model.isDropNotifyCreator());

    profile.setFinishNotifyCreator(model.isFinishNotifyCreator());

    profile.setPromotionNotifyCreator(model.isPromotionNotifyCreator());

    profile.setMode(model.getMode());

    // The list loops keep DTO order and pass duplicates to the add methods as they come. An empty
    // list adds nothing.
    for (String targetGroup : model.getTargetGroups()) {
      profile.addTargetGroup(targetGroup);
    }

    for (String finishNotifyRole : model.getFinishNotifyRoles()) {
      profile.addFinishNotifyRole(finishNotifyRole);
    }

    for (String promotionNotifyRole : model.getPromotionNotifyRoles()) {
      profile.addPromotionNotifyRole(promotionNotifyRole);
    }

    for (String dropNotifyRole : model.getDropNotifyRoles()) {
      profile.addDropNotifyRole(dropNotifyRole);
    }

    for (String closeRuleSet : model.getCloseRuleSets()) {
      profile.addCloseRuleSet(closeRuleSet);
    }

    for (String promoteRuleSet : model.getPromoteRuleSets()) {
      profile.addPromoteRuleSet(promoteRuleSet);
    }

    // Each map entry becomes its own CProperty, in the map's iteration order.
    for (Map.Entry<String, String> entry : model.getProperties().entrySet()) {
      final CProperty cProperty = new CProperty();
      cProperty.setName(entry.getKey());
      cProperty.setValue(entry.getValue());
      profile.addProperty(cProperty);
    }

    return profile;
  }

  /**
   * Reverse mapping for responses. The request is used only to derive the resource and deploy
   * URIs.
   */
  protected StagingProfileDTO nexusToRestModel(final CProfile profile,
                                                    final Request request)
  {
    final StagingProfileDTO model = new StagingProfileDTO();

    model.setResourceURI(
        createChildReference(request, this, profile.getId()).toString());

    model.setId(profile.getId());

    model.setName(profile.getName());

    model.setRepositoryTargetId(profile.getRepositoryTargetId());

    model.setRepositoryTemplateId(profile.getRepositoryTemplateId());

    model.setRepositoryType(profile.getRepositoryType());

    // The repository type is appended as given, so type "maven2" yields the context root plus
    // "service/local/staging/deploy/maven2".
    model.setDeployURI(createDeployReference(request, profile.getRepositoryType()).toString());

    model.setFinishNotifyEmails(profile.getFinishNotifyEmails());
    model.setPromotionNotifyEmails(profile.getPromotionNotifyEmails());
    model.setDropNotifyEmails(profile.getDropNotifyEmails());

    model.setDropNotifyCreator(profile.isDropNotifyCreator());

    model.setAutoStagingDisabled(profile.isAutoStagingDisabled());

    model.setRepositoriesSearchable(profile.isRepositoriesSearchable());

    model.setFinishNotifyCreator(profile.isFinishNotifyCreator());

    model.setPromotionNotifyCreator(profile.isPromotionNotifyCreator());

    model.setMode(profile.getMode());

    for (String targetGroup : profile.getTargetGroups()) {
      model.addTargetGroup(targetGroup);
    }

    for (String finishNotifyRole : profile.getFinishNotifyRoles()) {
      model.addFinishNotifyRole(finishNotifyRole);
    }

    for (String promotionNotifyRole : profile.getPromotionNotifyRoles()) {

      model.addPromotionNotifyRole(promotionNotifyRole);
    }

    for (String dropNotifyRole : profile.getDropNotifyRoles()) {
      model.addDropNotifyRole(dropNotifyRole);
    }

    for (String closeRuleSet : profile.getCloseRuleSets()) {
      model.addCloseRuleSet(closeRuleSet);
    }
    for (String promoteRuleSet : profile.getPromoteRuleSets()) {
      model.addPromoteRuleSet(promoteRuleSet);
    }

    // Position of this profile's id in the configured order list. For the list [a, b, c], id "c"
    // gives 2, and an id that is not listed gives -1.
    int order = getStagingConfiguration().listProfileOrder().indexOf(profile.getId());
    model.setOrder(order);

    // this tells us if we actually have a real repository target ID to promote to
    if (!"_NONE_".equals(profile.getPromoteTargetRepository())) {
      // For the "_NONE_" marker the DTO field is left unset, so the marker itself is not sent to
      // clients.
      model.setPromotionTargetRepository(profile.getPromoteTargetRepository());
    }

    for (CProperty cProperty: profile.getProperties()) {
      model.addProperty(cProperty.getName(), cProperty.getValue());
    }

    return model;
  }

  protected Reference createDeployReference(final Request request,
                                            final String profileType)
  {
    return createReference(getContextRoot(request), "service/local/staging/deploy/" + profileType);
  }

  /**
   * The checks run in a fixed order and stop at the first failure. The built-in checks throw with
   * a response holding a single message, and a plug-in validator's response is thrown as it was
   * returned.
   */
  protected void validateProfile(final CProfile profile) throws InvalidConfigurationException {
    ValidationResponse response = new ValidationResponse();
    // Assigned only on the success path. Both catch blocks throw, so the group loop below always
    // sees a value.
    ContentClass profileContentClass;
    try {
      final RepositoryTemplate repositoryTemplate =
          getRepositoryTemplateById(profile.getRepositoryTemplateId());

        // The template's content class id must equal the profile's repositoryType string. The
        // InvalidConfigurationException thrown here is not caught by the catches below, so it
        // reaches the caller.
        if (!repositoryTemplate.getContentClass().getId().equals(profile.getRepositoryType())) {
          final ValidationMessage vm = new ValidationMessage(
              "repositoryTemplateId",
              "Repository Template \"" + profile.getRepositoryTemplateId() + "\" " +
                  "does not share same content type [" + profile.getRepositoryType() + "].");
          response.addValidationError(vm);
          throw new InvalidConfigurationException(response);
        }
        profileContentClass = repositoryTemplate.getContentClass();
    }
    catch (ClassCastException e) {
      getLogger().debug("Invalid staging configuration error", e);
      final ValidationMessage vm = new ValidationMessage(
          "repositoryTemplateId",
          "Repository Template \"" + profile.getRepositoryTemplateId() + "\" " +
              "is an invalid type of template.");
      response.addValidationError(vm);
      throw new InvalidConfigurationException(response);
    }
    catch (NoSuchTemplateIdException e) {
      getLogger().debug("Invalid staging configuration error", e);
      final ValidationMessage vm = new ValidationMessage(
          "repositoryTemplateId",
          "Repository Template \"" + profile.getRepositoryTemplateId() + "\" " +
              "does not exist.");
      response.addValidationError(vm);
      throw new InvalidConfigurationException(response);
    }

    // Each listed id must name a group repository whose content class is compatible with the
    // template's. An empty list skips this step.
    for (String groupId : profile.getTargetGroups()) {
      try {
        final GroupRepository groupRepository =
            getRepositoryRegistry().getRepositoryWithFacet(groupId, GroupRepository.class);
        if (!profileContentClass.isCompatible(groupRepository.getRepositoryContentClass())) {

          final ValidationMessage vm = new ValidationMessage(
              "targetGroups",
              "Repository Group '" + groupId + "' does not share compatible " +
                  "content type ["+ profileContentClass.getId() + "].");
          response.addValidationError(vm);
          throw new InvalidConfigurationException(response);
        }
      }
      catch (NoSuchRepositoryAccessException e) {
        // An access failure and an unknown id get separate messages, both against the targetGroups
        // field.
        getLogger().debug("Invalid staging configuration error", e);

        final ValidationMessage vm = new ValidationMessage(
            "targetGroups",
            "Could not access the entered groupId '" + groupId + "'.");
        response.addValidationError(vm);
        throw new InvalidConfigurationException(response);

      }
      catch (NoSuchRepositoryException e) {
        getLogger().debug("Invalid staging configuration error", e);

        final ValidationMessage vm = new ValidationMessage(
            "targetGroups",
            "Could not find the entered groupId '" + groupId + "'.");
        response.addValidationError(vm);
        throw new InvalidConfigurationException(response);

      }
    }

    // Plug-in validators run only after the built-in checks pass. The first response with errors
    // is thrown, and an empty list adds no checks.
    for (ProfileValidator profileValidator : profileValidators) {
      final ValidationResponse validationResponse = profileValidator.validateProfile(profile);
      if (!validationResponse.getValidationErrors().isEmpty()) {
        throw new InvalidConfigurationException(validationResponse);
      }
    }
  }

}
