/*
 * Reports which staging profile a set of coordinates would match, without deploying anything. get
 * reads t, g, a, v and m from the query string and turns the coordinates into a repository path
 * with the GavCalculator registered for the type. It then builds a RestDeployRequest in the
 * requested mode, asks ProfileSelector for the match, and returns it as a one-entry profile list.
 * Callers need basic authentication and the nexus:stagingprofiles permission.
 */
package com.telralix.nexus.staging.rest.profile;

import com.google.common.base.Preconditions;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.ProfileSelectionException;
import com.telralix.nexus.staging.ProfileSelector;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.api.dto.StagingProfileListResponseDTO;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.rest.RestDeployRequest;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.EnumUtils;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Resource evaluating which staging profile matches the given artifact coordinates.
 */
@Named
@Singleton
@Path(ProfileEvaluateResource.PATH)
@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
public class ProfileEvaluateResource
    extends ProfileResourceSupport
{
  /**
   * Path of the resource, relative (mounted on some root above).
   */
  public static final String PATH = "/staging/profile_evaluate";

  // Picks the profile for the built deploy request. get turns its selection failures into 400.
  private final ProfileSelector profileSelector;

  // Calculators that turn coordinates into a path, keyed by repository type. The t parameter must
  // equal one of these keys.
  private final Map<String, GavCalculator> gavCalculators;

  @Inject
  public ProfileEvaluateResource(final ProfileSelector profileSelector,
                                 final Map<String, GavCalculator> gavCalculators)
  {
    this.profileSelector = Preconditions.checkNotNull(profileSelector);
    this.gavCalculators = Preconditions.checkNotNull(gavCalculators);
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    return new PathProtectionDescriptor(getResourceUri(), "authcBasic,perms[nexus:stagingprofiles]");
  }

  @Override
  public String getResourceUri() {
    return PATH;
  }

  // Rejects a missing value with 400 and the message "<name> is required", for example "Version is
  // required".
  private void requireParameter(final String name, final String value) throws StagingResourceException {
    if (StringUtils.isEmpty(value)) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST, name + " is required");
    }
  }

  // GET --------

  @GET
  @ResourceMethodSignature(queryParams = {
      @QueryParam("t"),
      @QueryParam("g"),
      @QueryParam("a"),
      @QueryParam("v"),
      @QueryParam("m")
  }, output = StagingProfileListResponseDTO.class)
  @Override
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws StagingResourceException
  {
    try {
      Form form = request.getResourceRef().getQueryAsForm();
      String type = form.getFirstValue("t");
      String groupId = form.getFirstValue("g");
      String artifactId = form.getFirstValue("a");
      String version = form.getFirstValue("v");
      String mode = form.getFirstValue("m");

      // The parameters are checked in this order, so the first gap is the one reported. A request
      // missing both g and v gets "Group ID is required".
      requireParameter("Repository Type", type);
      requireParameter("Group ID", groupId);
      requireParameter("Artifact ID", artifactId);
      requireParameter("Version", version);

      if (StringUtils.isEmpty(mode)) {
        // Without m, the evaluation behaves as a deploy.
        mode = AcceptMode.DEPLOY.name();
      }

      // Only group, artifact and version are set, and every other coordinate field stays null or
      // false.
      Gav gav = new Gav(groupId, artifactId, version, null, null, null, null, null, false, null, false, null);

      GavCalculator gavCalc = gavCalculators.get(type);
      // An unknown type is reported before the mode is checked, so a request with both wrong gets
      // only the type message.
      if (gavCalc == null) {
        throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST,
            "Invalid Repository Type: " + type);
      }

      String path = gavCalc.gavToPath(gav);
      // The mode must exactly match an AcceptMode constant name. Otherwise it gives 400 naming that mode.
      if (!EnumUtils.isValidEnum(AcceptMode.class, mode)) {
        // For example, m=deploy in lower case is refused here as "Invalid Mode: deploy", because
        // the match is case-sensitive.
        throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST, "Invalid Mode: " + mode);
      }
      final RestDeployRequest deployRequest = RestDeployRequest
          .createFrom(type, path, request, AcceptMode.valueOf(mode));
      // The request is built with the same RestDeployRequest.createFrom call that DeployResource
      // uses.
      final CProfile profile = profileSelector.getProfile(deployRequest);

      final StagingProfileListResponseDTO result = new StagingProfileListResponseDTO();
      // On success the list always holds exactly one profile.
      result.addStagingProfile(nexusToRestModel(profile, request));

      return result;
    }
    catch (final ProfileSelectionException e) {
      getLogger().debug("Unable to select profile", e);
      // A selection failure gives 400 with a fixed message and is logged only at debug level.
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_BAD_REQUEST, e,
          "Unable to find matching profile");
    }
    catch (final StagingConfigurationException e) {
      getLogger().error("Unable to select profile", e);
      // Configuration and IO errors are server faults and give 500 with the cause attached.
      throw StagingResourceException.withCause(Status.SERVER_ERROR_INTERNAL, e);
    }
    catch (final IOException e) {
      getLogger().error("Unable to select profile", e);
      throw StagingResourceException.withCause(Status.SERVER_ERROR_INTERNAL, e);
    }
  }
}
