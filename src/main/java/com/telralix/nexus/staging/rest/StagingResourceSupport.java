/*
 * Gives the staging REST resources shared, injected access to the staging manager and
 * configuration, the repository templates and a licence check on the staging feature. Subclasses
 * read the profile id from the request attributes, look templates up by id, and can call
 * ensureLicenseValid, which turns a LicensingException from the validator into a 402 Payment
 * Required resource exception.
 */
package com.telralix.nexus.staging.rest;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.internal.StagingFeature;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;

import javax.inject.Inject;
import javax.inject.Named;

import org.restlet.data.Request;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.FeatureValidator;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.nexus.templates.NoSuchTemplateIdException;
import org.sonatype.nexus.templates.Template;
import org.sonatype.nexus.templates.TemplateManager;
import org.sonatype.nexus.templates.repository.RepositoryTemplate;

/**
 * Base of the staging REST resources: the staging manager and configuration, the profile id of the
 * request, and the licence check.
 */
public abstract class StagingResourceSupport
    extends AbstractNexusPlexusResource
{
  /**
   * getProfileId reads the request attribute of this name; a request without it yields a null id,
   * since the attribute map lookup returns null.
   */
  public static final String PROFILE_ID_KEY = "profileIdKey";

  @Inject
  private StagingManager stagingManager;

  @Inject
  private StagingConfiguration stagingConfiguration;

  @Inject
  private TemplateManager templateManager;

  @Inject
  private FeatureValidator featureValidator;

  /**
   * Only the feature bound under StagingFeature.ID is injected here, so the licence check
   * validates that one feature.
   */
  @Inject
  @Named(StagingFeature.ID)
  private Feature stagingFeature;

  protected StagingManager getStagingManager() {
    return stagingManager;
  }

  protected StagingConfiguration getStagingConfiguration() {
    return stagingConfiguration;
  }

  protected String getProfileId(final Request request) {
    return (String) request.getAttributes().get(PROFILE_ID_KEY);
  }

  /**
   * ClassCastException when the template is not a repository template.
   */
  protected RepositoryTemplate getRepositoryTemplateById(final String id) throws NoSuchTemplateIdException {
    // The lookup asks for any Template with the id and casts afterwards, so an id that names
    // another kind of template still resolves and only then fails the cast.
    return (RepositoryTemplate) templateManager.getTemplate(Template.class, id);
  }

  /**
   * A refusal of the licence becomes 402.
   */
  protected void ensureLicenseValid() throws StagingResourceException {
    // A passing validation returns normally; only a LicensingException is caught and rethrown as
    // the 402 response, with the licensing exception as its cause.
    try {
      featureValidator.validate(stagingFeature);
    }
    catch (LicensingException e) {
      throw StagingResourceException.withCause(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e);
    }
  }
}
