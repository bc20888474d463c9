/*
 * Stand-in for the host: the default walker filter; everything but the hidden items under "/.".
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public class DefaultStoreWalkerFilter
    implements WalkerFilter
{
  @Override
  public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
    return !item.getPath().startsWith("/.");
  }

  @Override
  public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem collection) {
    return !collection.getPath().startsWith("/.");
  }
}
