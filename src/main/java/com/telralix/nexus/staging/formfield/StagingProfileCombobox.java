/*
 * Form field combobox bound to the staging profiles provider. Callers can only narrow the list
 * through the two build promotion filters, because the public named and withParam overrides throw.
 * The shorter constructors take the label and help text from a message bundle.
 */
package com.telralix.nexus.staging.formfield;

import org.sonatype.nexus.formfields.ProviderCombobox;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

public class StagingProfileCombobox
    extends ProviderCombobox
{
  public static final String ONLY_BUILD_PROMOTION_PROFILES = "onlyBuildPromotionProfiles";

  public static final String EXCLUDE_BUILD_PROMOTION_PROFILES = "excludeBuildPromotionProfiles";

  public static final String STAGING_PROFILES = "stagingProfiles";

  private static final Messages messages = I18N.create(Messages.class);

  public StagingProfileCombobox(final String id,
                                final String label,
                                final String helpText,
                                final boolean required)
  {
    super(id, label, helpText, required);
    // Uses super because this class's own named override throws.
    super.named(STAGING_PROFILES);
  }

  public StagingProfileCombobox(final String id, final boolean required) {
    this(id, messages.label(), messages.helpText(), required);
  }

  public StagingProfileCombobox(final String id) {
    this(id, messages.label(), messages.helpText(), false);
  }

  /**
   * Blocks changing the provider after construction, so every instance stays bound to
   * STAGING_PROFILES.
   */
  @Override
  public ProviderCombobox named(final String providerId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ProviderCombobox withParam(final String name, final String value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Goes through super.withParam to bypass the blocked override, sets the value to the string
   * "true", and returns this for chaining.
   */
  public StagingProfileCombobox excludeBuildPromotionProfiles() {
    super.withParam(EXCLUDE_BUILD_PROMOTION_PROFILES, Boolean.TRUE.toString());
    return this;
  }

  public StagingProfileCombobox onlyBuildPromotionProfiles() {
    super.withParam(ONLY_BUILD_PROMOTION_PROFILES, Boolean.TRUE.toString());
    return this;
  }

  /**
   * Supplies the default label and help text for the constructors that take no label.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Staging Profile")
    String label();

    @DefaultMessage("Select a staging profile")
    String helpText();
  }
}
