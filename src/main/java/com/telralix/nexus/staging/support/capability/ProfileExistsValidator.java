/*
 * Validates capability properties by checking that the staging profile named under one property
 * key can be read from the staging manager. The key and capability type are supplied per instance
 * through assisted injection. The label derived from the key appears in every message.
 */
package com.telralix.nexus.staging.support.capability;

import com.google.inject.assistedinject.Assisted;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.sonatype.nexus.capability.support.ValidatorSupport;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptorRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Existence of a staging profile (by id) validator.
 * 
 */
public class ProfileExistsValidator
    extends ValidatorSupport
    implements Validator
{
  private StagingManager stagingManager;

  private static final Messages messages = I18N.create(Messages.class);

  private final String key;

  private final String label;

  @Inject
  public ProfileExistsValidator(final StagingManager stagingManager,
                                final Provider<CapabilityDescriptorRegistry> capabilityDescriptorRegistryProvider,
                                @Assisted final CapabilityType type,
                                @Assisted final String key)
  {
    super(capabilityDescriptorRegistryProvider, type);
    this.stagingManager = checkNotNull(stagingManager);
    this.key = checkNotNull(key);
    // Computed once from the key by the inherited propertyName and reused for all messages.
    this.label = propertyName(key);
  }

  @Override
  public ValidationResult validate(final Map<String, String> properties) {
    final String profileId = properties.get(key);
    // An absent or null property is treated as valid here; only a present id is looked up.
    if (profileId != null) {
      try {
        final CProfile cProfile = stagingManager.readProfile(profileId);
        if (cProfile == null) {
          // Example: with property value p1 and no such profile, the result carries one error
          // under the key, reading the label followed by 'p1' could not be found.
          return new DefaultValidationResult().add(key, messages.notFound(label, profileId));
        }
      }
      catch (AccessDeniedException e) {
        // Denied access is reported as its own error rather than as not found; other exceptions
        // from the read are not caught here.
        return new DefaultValidationResult().add(key, messages.accessDenied(label, profileId));
      }
    }
    return ValidationResult.VALID;
  }

  @Override
  public String explainValid() {
    // Describes the check in general terms, without a specific profile id.
    return messages.valid(label);
  }

  @Override
  public String explainInvalid() {
    return messages.invalid(label);
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("%s exists")
    String valid(String label);

    @DefaultMessage("%s does not exist")
    String invalid(String label);

    @DefaultMessage("%s '%s' could not be found")
    String notFound(String label, String profileId);

    @DefaultMessage("Access to %s '%s' is denied (permissions?)")
    String accessDenied(String label, String profileId);
  }
}
