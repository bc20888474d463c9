/*
 * Stand-in for the host: a collection item (a folder of a repository, or the merged folder of a group).
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultStorageCollectionItem
    extends AbstractStorageItem
    implements StorageCollectionItem
{
  public DefaultStorageCollectionItem(final Repository repository, final String path, final long modified) {
    super(repository, path, modified);
  }
}
