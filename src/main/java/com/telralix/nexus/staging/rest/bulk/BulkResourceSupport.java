/*
 * Base for POST endpoints that run one staging action on a set of staged repositories. Subclasses
 * name the action through getAction and do the work in doPost. post checks that the body holds a
 * StagingActionDTO, logs the action with its repository IDs, calls doPost, and turns each known
 * failure into a StagingResourceException with a matching HTTP status. Profile helpers and the
 * logger come from ProfileResourceSupport.
 */
package com.telralix.nexus.staging.rest.bulk;

import com.google.common.base.Throwables;
import com.telralix.nexus.staging.ProfileMatchNotFoundException;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRulesFailedException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingActionDTO;
import com.telralix.nexus.staging.api.dto.StagingActionRequestDTO;
import com.telralix.nexus.staging.rest.ErrorUtils;
import com.telralix.nexus.staging.rest.StagingResourceException;
import com.telralix.nexus.staging.rest.profile.ProfileResourceSupport;

import java.io.IOException;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;

public abstract class BulkResourceSupport
    extends ProfileResourceSupport
{
  public BulkResourceSupport() {
    super();
    // Marks the resource modifiable, the same setting ProfileResource uses alongside its PUT and
    // DELETE handlers.
    this.setModifiable(true);
  }

  /**
   * Each call returns a new DTO for the request body to be read into, whatever the HTTP method.
   * post relies on this when it casts the payload to StagingActionRequestDTO.
   */
  @Override
  public Object getPayloadInstance(final Method method) {
    return new StagingActionRequestDTO();
  }

  @Override
  public Object getPayloadInstance() {
    return new StagingActionRequestDTO();
  }

  /**
   * Short action name, used only in the log lines and error messages that post builds.
   */
  protected abstract String getAction();

  /**
   * Runs the action on the given repositories. Any exception it throws is mapped to a status by
   * post, so subclasses can let staging, IO and access errors escape unchanged.
   */
  protected abstract void doPost(final Request request, final StagingActionDTO data)
      throws Exception;

  @Override
  public Object post(final Context context, final Request request, final Response response, final Object payload)
      throws StagingResourceException
  {
    final String stagingAction = getAction();

    // get the payload, if any
    if (payload == null) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST, "payload must not be empty.");
    }

    final StagingActionDTO data = ((StagingActionRequestDTO) payload).getData();
    // A body with no data element fails with the same 400 message as no body at all.
    if (data == null) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST, "payload must not be empty.");
    }

    // Read once, before doPost, so that failure messages can name the repositories, for example
    // "on repositories: [repo-1001, repo-1002]".
    final List<String> repositoryIds = data.getStagedRepositoryIds();

    getLogger().debug("Preforming staging action: {} on repositories: {}", stagingAction, repositoryIds);

    try {
      doPost(request, data);

      // Success produces no response entity.
      return null;
    }
    catch (LicensingException e) {
      // A licence failure gives 402 with a fixed message, so the cause's text is not shown to the
      // caller.
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e, "Invalid Nexus License");
    }
    catch (AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage());
    }
    catch (StagingWorkflowException e) {
      getLogger().error("Unable to perform staging action {} on repositories: {}", stagingAction, repositoryIds, e);
      // Workflow errors count as client errors (400), and the message names the action, the
      // repository list and the workflow reason.
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_BAD_REQUEST, e,
          "Unable to perform staging action \"" + stagingAction + "\" on repositories: " + repositoryIds +
              ", invalid workflow progression: " + e.getMessage()
      );
    }
    catch (StagingConfigurationException e) {
      getLogger().error("Unable to perform staging action {} on repositories: {}", stagingAction, repositoryIds, e);
      // A mismatch between the profile and the server configuration is a server fault, so it gives
      // 500.
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e,
          "Staging Profile configuration and Nexus configuration out of sync: " + e.getMessage()
      );
    }
    catch (IOException e) {
      getLogger().error("Unable to perform staging action {} on repositories: {}", stagingAction, repositoryIds, e);
      throw StagingResourceException.withCauseAndMessage(
          Status.SERVER_ERROR_INTERNAL, e,
          "IO Error while attempting to perform staging action \"" + stagingAction + "\" on repositories: " +
              repositoryIds + ": " + e.getMessage()
      );
    }
    catch (ProfileMatchNotFoundException e) {
      getLogger().debug("Could not find Staging profile", e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_BAD_REQUEST, e, e.getMessage());
    }
    catch (StagingRulesFailedException e) {
      // Rule failures get a 400 whose body ErrorUtils builds from the failed rules, not from the
      // exception message.
      throw new StagingResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e,
          ErrorUtils.stagingRuleFailures(e, this.getLogger()));
    }
    catch (final Exception e) {
      // rethrow if this was already mapped
      Throwables.propagateIfInstanceOf(e, StagingResourceException.class);

      getLogger().error(e.getMessage(), e);

      // The enclosing catch takes every exception not matched above, so it must stay last. Any
      // other exception ends here as a 500 with an "Unhandled: " prefix, for example "Unhandled:
      // null" when its message is null.
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e, "Unhandled: " + e.getMessage());
    }
  }
}
