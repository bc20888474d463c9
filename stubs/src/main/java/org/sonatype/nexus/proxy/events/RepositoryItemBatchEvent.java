/*
 * Stand-in for the host: base of the events about a batch of items of a repository.
 */
package org.sonatype.nexus.proxy.events;

import java.util.Collection;

import org.sonatype.nexus.events.AbstractEvent;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class RepositoryItemBatchEvent
    extends AbstractEvent<Repository>
{
  public RepositoryItemBatchEvent(final Repository repository, final Collection<StorageItem> items) {
    super(repository);
  }
}
