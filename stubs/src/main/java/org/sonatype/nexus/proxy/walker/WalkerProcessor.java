/*
 * Stand-in for the host: base of the processors a walk hands its accepted items to. processItem
 * hands file items to processFileItem and ignores collections; an exception stops the walk.
 */
package org.sonatype.nexus.proxy.walker;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public abstract class WalkerProcessor
{
  public void processItem(final WalkerContext context, final StorageItem item) throws Exception {
    if (item instanceof StorageFileItem) {
      processFileItem(context, (StorageFileItem) item);
    }
  }

  protected abstract void processFileItem(WalkerContext context, StorageFileItem item) throws Exception;
}
