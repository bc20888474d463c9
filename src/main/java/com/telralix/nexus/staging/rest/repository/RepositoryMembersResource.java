/*
 * Lists the direct members of one group repository as content-list entries. Each member becomes an
 * entry named after the repository, with its description and creation time taken from its staging
 * record. Nested groups get a non-leaf entry whose link points back into this tree resource, so
 * they can be expanded; other members link to the repository itself. A missing group id gives 400,
 * an inaccessible group 403, and an unknown one 404.
 */
package com.telralix.nexus.staging.rest.repository;

import com.google.common.collect.Sets;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.rest.StagingResourceException;

import java.util.Date;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.NoSuchRepositoryAccessException;
import org.sonatype.nexus.rest.model.ContentListResource;
import org.sonatype.nexus.rest.model.ContentListResourceResponse;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;

@Named
@Singleton
@Path(RepositoryMembersResource.PATH)
public class RepositoryMembersResource
    extends RepositoryResourceSupport
{
  /**
   * Shared by PATH, the protection pattern and the request attribute lookup, so the three stay in
   * step.
   */
  private static final String RESOURCE_URI_PART = "/staging/profile_repositories/tree/";

  private static final String GROUP_REPOSITORY_ID = "groupRepoId";

  /**
   * Expands to "/staging/profile_repositories/tree/{groupRepoId}"; the Restlet get reads the same
   * variable name.
   */
  public static final String PATH = RESOURCE_URI_PART + "{" + GROUP_REPOSITORY_ID + "}";

  @Override
  public PathProtectionDescriptor getResourceProtection() {
    // Every group id under the tree prefix requires basic authentication plus
    // nexus:stagingprofilerepos.
    return new PathProtectionDescriptor(RESOURCE_URI_PART + "*", "authcBasic,perms[nexus:stagingprofilerepos]");
  }

  @Override
  @Deprecated
  public Object get(Context context, Request request, Response response, Variant variant)
      throws StagingResourceException
  {
    // A missing template variable gives null here, which the JAX-RS method turns into 400.
    final String groupRepoId = (String) request.getAttributes().get(GROUP_REPOSITORY_ID);
    return get(groupRepoId, request);
  }

  @GET
  @Produces({"application/xml", "application/json"})
  public ContentListResourceResponse get(
      @PathParam(GROUP_REPOSITORY_ID) final String groupRepoId,
      final Request request
  )
      throws StagingResourceException
  {
    if (groupRepoId == null) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST, "Request missing group id");
    }

    try {
      ContentListResourceResponse result = new ContentListResourceResponse();

      // A failed lookup surfaces as one of the two exceptions caught at the end of this method.
      GroupRepository group = getRepositoryRegistry().getRepositoryWithFacet(groupRepoId,
          GroupRepository.class);
      Set<String> included = Sets.newHashSet();
      // included records the ids already emitted: members [a, b, a] yield entries for a and b
      // only.
      for (Repository member : group.getMemberRepositories()) {
        // skip members that were already listed
        if (included.contains(member.getId())) {
          continue;
        }

        // Each member needs a staging record, since its description and creation time are read
        // from it.
        final CStageRepository repositoryModel = getStagingManager().getStageRepositoryById(member.getId());

        final ContentListResource resource = new ContentListResource();
        resource.setText(member.getName());
        resource.setDescription(repositoryModel.getDescription());
        Reference ref;
        // Nested groups link back to this tree resource so they can be expanded; other members
        // link to the repository itself.
        if (member instanceof GroupRepository) {
          resource.setLeaf(false);
          ref = createRepositoryStagingGroupReference(request, member.getId());
          resource.setResourceURI(ref.toString());
        }
        else {
          resource.setLeaf(true);
          ref = createRepositoryReference(request, member.getId());
          resource.setResourceURI(ref.toString());
        }
        // Last-modified is filled from the staging record's creation time.
        resource.setLastModified(new Date(repositoryModel.getCreated().getTime()));
        // No size is computed for members; -1 is sent.
        resource.setSizeOnDisk(-1);
        result.addData(resource);
        included.add(member.getId());
      }
      return result;
    }
    catch (NoSuchRepositoryAccessException e) {
      // Group exists but cannot be accessed: 403.
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage());
    }
    catch (NoSuchRepositoryException e) {
      // Unknown group id: 404.
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_NOT_FOUND, e, e.getMessage());
    }
  }

  protected Reference createRepositoryStagingGroupReference(final Request request, final String groupId) {
    // Builds a URL under the request's context root: group g1 yields
    // ".../service/local/staging/profile_repositories/tree/g1", the path this resource serves.
    return createReference(getContextRoot(request), "service/local/staging/profile_repositories/tree/" + groupId)
        .getTargetRef();
  }
}
