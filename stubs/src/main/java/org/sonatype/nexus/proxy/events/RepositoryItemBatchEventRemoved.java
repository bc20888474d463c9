/*
 * Stand-in for the host: items were removed from a repository.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Collection;

import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class RepositoryItemBatchEventRemoved
    extends RepositoryItemBatchEvent
{
  public RepositoryItemBatchEventRemoved(final Repository repository, final Collection<StorageItem> items) {
    super(repository, items);
  }
}
