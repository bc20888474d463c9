/*
 * Describes the staging feature as an injectable sub-feature: construction registers it with the
 * professional feature, and its name, description and short name come from a message bundle
 * resolved once at class load.
 */
package com.telralix.nexus.staging.internal;

import com.telralix.nexus.licensing.ext.AbstractNexusFeature;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

/**
 * Staging feature details.
 *
 */
@Named(StagingFeature.ID)
public class StagingFeature
  extends AbstractNexusFeature
{
  public static final String ID = "staging";

  @Inject
  public StagingFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    // Registration happens during injection, so the parent feature knows this instance as soon as
    // it is built.
    nexusProfessionalFeature.registerSubFeature(this);
  }
  
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  /**
   * Must stay above the three constants below, because static initializers run in textual order
   * and they read this field.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();
  public static final String NAME = messages.name();
  public static final String SHORT_NAME = messages.shortName();

  private interface Messages
          extends MessageBundle
  {
    @DefaultMessage("Staging Plugin")
    String description();

    @DefaultMessage("Staging")
    String name();

    @DefaultMessage("Staging")
    String shortName();
  }
}
