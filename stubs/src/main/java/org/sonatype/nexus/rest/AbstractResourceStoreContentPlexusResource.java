/*
 * Stand-in for the host: its content resource. The subclass names the store and the path (the
 * request's remaining part below the URI template); GET reads the item there (a file's bytes, or a
 * listing of a folder), PUT stores the request body, DELETE deletes it.
 */
package org.sonatype.nexus.rest;

import java.util.Date;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchResourceStoreException;
import org.sonatype.nexus.proxy.ResourceStore;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.rest.model.ContentListResource;
import org.sonatype.nexus.rest.model.ContentListResourceResponse;

public abstract class AbstractResourceStoreContentPlexusResource
    extends AbstractNexusPlexusResource
{
  public AbstractResourceStoreContentPlexusResource() {
    setModifiable(true);
  }

  protected abstract ResourceStore getResourceStore(Request request)
      throws NoSuchResourceStoreException, ResourceException;

  protected String getResourceStorePath(final Request request) {
    final String remaining = request.getResourceRef().getRemainingPart();
    return remaining == null || remaining.isEmpty() ? "/" : remaining;
  }

  protected ResourceStoreRequest getResourceStoreRequest(final Request request) {
    return new ResourceStoreRequest(getResourceStorePath(request));
  }

  @Override
  public Object get(final Context context, final Request request, final Response response, final Variant variant)
      throws ResourceException
  {
    try {
      final ResourceStore store = getResourceStore(request);
      final ResourceStoreRequest storeRequest = getResourceStoreRequest(request);
      final StorageItem item = store.retrieveItem(storeRequest);
      if (item instanceof StorageFileItem) {
        return ((StorageFileItem) item).getInputStream();
      }
      final ContentListResourceResponse result = new ContentListResourceResponse();
      for (StorageItem child : store.list(storeRequest)) {
        final ContentListResource entry = new ContentListResource();
        entry.setText(child.getName());
        entry.setLeaf(child instanceof StorageFileItem);
        entry.setResourceURI(createChildReference(request, this, child.getName()).toString());
        entry.setLastModified(new Date(child.getModified()));
        entry.setSizeOnDisk(child instanceof StorageFileItem ? ((StorageFileItem) child).getLength() : -1);
        result.addData(entry);
      }
      return result;
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  @Override
  public Object put(final Context context, final Request request, final Response response, final Object payload)
      throws ResourceException
  {
    try {
      getResourceStore(request).storeItem(getResourceStoreRequest(request), request.getEntityStream(), null);
      response.setStatus(Status.SUCCESS_CREATED);
      return null;
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  @Override
  public void delete(final Context context, final Request request, final Response response)
      throws ResourceException
  {
    try {
      getResourceStore(request).deleteItem(getResourceStoreRequest(request));
    }
    catch (Exception e) {
      throw failure(e);
    }
  }

  private ResourceException failure(final Exception e) {
    if (e instanceof ResourceException) {
      return (ResourceException) e;
    }
    if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }
    getLogger().debug("Content request failed", e);
    final Status status = e instanceof NoSuchResourceStoreException || e instanceof ItemNotFoundException
        ? Status.CLIENT_ERROR_NOT_FOUND
        : e instanceof AccessDeniedException ? Status.CLIENT_ERROR_FORBIDDEN
        : e instanceof IllegalOperationException ? Status.CLIENT_ERROR_BAD_REQUEST
        : Status.SERVER_ERROR_INTERNAL;
    return new ResourceException(status, e.getMessage(), e);
  }
}
