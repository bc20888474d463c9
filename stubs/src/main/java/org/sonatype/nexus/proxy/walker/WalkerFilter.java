/*
 * Stand-in for the host: which items a walk hands to its processors, and which collections it enters.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public interface WalkerFilter
{
  /**
   * Asked for every item (collections too); true hands it to the processors.
   */
  boolean shouldProcess(WalkerContext context, StorageItem item);

  /**
   * Asked for every collection (the start too); false skips what is inside it.
   */
  boolean shouldProcessRecursively(WalkerContext context, StorageCollectionItem collection);
}
