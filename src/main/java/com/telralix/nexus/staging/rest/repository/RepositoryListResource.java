/*
 * Lists the staging repositories the caller may read. Inside a browse of the staging
 * configuration, each stored repository is paired with its profile, looked up by profile id, and
 * converted to a DTO. Items that fail to convert are logged and dropped, so one bad item does not
 * fail the whole list. Once the browse is done, each DTO is kept only if the caller can read its
 * profile, and it may be downgraded for the client version parsed from User-Agent.
 */
package com.telralix.nexus.staging.rest.repository;

import com.google.common.collect.Lists;
import com.telralix.nexus.staging.api.dto.StagingProfileRepositoriesListResponseDTO;
import com.telralix.nexus.staging.api.dto.StagingProfileRepositoryDTO;
import com.telralix.nexus.staging.internal.NexusClientVersionHelper;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Variant;
import org.sonatype.aether.version.Version;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

/**
 * Staging Repositories list resource.
 */
@Named
@Singleton
@Path(RepositoryListResource.PATH)
public class RepositoryListResource
    extends RepositoryResourceSupport
{
  public static final String PATH = "/staging/profile_repositories";

  public RepositoryListResource() {
    setModifiable(false);
  }

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // The protected path is PATH itself with no wildcard, since the list has no path parameter.
    return new PathProtectionDescriptor(PATH, "authcBasic,perms[nexus:stagingprofilerepos]");
  }

  @Override
  @Deprecated
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws StagingResourceException
  {
    // Restlet entry point: only the User-Agent header is needed, to pick the client version.
    return get(getUserAgent(request));
  }

  @GET
  @Produces({"application/xml", "application/json"})
  public StagingProfileRepositoriesListResponseDTO get(
      @HeaderParam("User-Agent") final String userAgent
  )
  {
    getLogger().debug("Listing repositories");
    // Filled from inside the anonymous function; doApply's return value carries nothing.
    final List<StagingProfileRepositoryDTO> dtos = Lists.newArrayList();
    getStagingConfiguration().browse(new ConfigurationFunctionSupport<Object>()
    {
      @Override
      @Nullable
      protected Object doApply() throws Exception {
        final Map<String, CProfile> profiles = getProfiles();
        for (CStageRepository item : getRepositories()) {
          // profile is null when the item's profile id is missing from the map, and is passed to
          // convert that way.
          CProfile profile = profiles.get(item.getProfileId());
          try {
            dtos.add(RepositoryListResource.this.convert(item, profile));
          }
          catch (NoSuchRepositoryException e) {
            // A missing Nexus repository is logged quietly: with stack trace at trace level, as
            // one string at debug level, and not at all above that.
            if (RepositoryListResource.this.log.isTraceEnabled()) {
              RepositoryListResource.this.log.trace("Failed to convert repository item: {}; ignoring", item, e);
            }
            else if (RepositoryListResource.this.log.isDebugEnabled()) {
              RepositoryListResource.this.log.debug("Failed to convert repository item: {}; ignoring: {}", item,
                  e.toString());
            }
          }
          catch (Exception e) {
            // Any other conversion failure is logged at warn, and that item is also left out.
            RepositoryListResource.this.log.warn("Failed to convert repository item: {}; ignoring", item, e);
          }
        }
        // Results leave through dtos, so null is returned.
        return null;
      }
    });

    // maybe downgrade based on client version
    final Version clientVersion = NexusClientVersionHelper.parseVersionFromUserAgent(userAgent);
    // Filtering happens after conversion, so items on unreadable profiles are converted but never
    // returned.
    final StagingProfileRepositoriesListResponseDTO result = new StagingProfileRepositoriesListResponseDTO();
    for (StagingProfileRepositoryDTO dto : dtos) {
      if (getPermissionsHelper().canRead(dto.getProfileId())) {
        // The DTO is downgraded before it is added, so the client only receives the form that
        // suits its version.
        maybeDowngrade(dto, clientVersion);
        result.addData(dto);
      }
    }

    return result;
  }
}
