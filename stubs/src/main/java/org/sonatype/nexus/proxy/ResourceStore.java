/*
 * Stand-in for the host: a store of items addressed by path (every repository is one).
 */
package org.sonatype.nexus.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.proxy.item.StorageItem;

public interface ResourceStore
{
  /**
   * A file item, or a collection item for a folder.
   */
  StorageItem retrieveItem(ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, AccessDeniedException, IOException;

  /**
   * The items directly inside the collection at the request's path, by name.
   */
  List<StorageItem> list(ResourceStoreRequest request) throws ItemNotFoundException, IOException;

  /**
   * Stores the content at the request's path, with the given attributes (may be null) beside the digests.
   */
  void storeItem(ResourceStoreRequest request, InputStream content, Map<String, String> attributes)
      throws IllegalOperationException, IOException;

  void deleteItem(ResourceStoreRequest request) throws IllegalOperationException, ItemNotFoundException, IOException;
}
