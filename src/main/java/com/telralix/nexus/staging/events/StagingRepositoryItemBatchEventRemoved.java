package com.telralix.nexus.staging.events;

import java.util.Collection;

import org.sonatype.nexus.proxy.events.RepositoryItemBatchEventRemoved;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * This event expresses that items (one or many at once) have been removed from a repository. The
 * items are Staging suppressed.
 */
public class StagingRepositoryItemBatchEventRemoved
    extends RepositoryItemBatchEventRemoved
{
  /**
   * Adds no state. The separate subtype lets handlers recognise staging-suppressed removals by
   * their type.
   */
  public StagingRepositoryItemBatchEventRemoved(Repository repository, Collection<StorageItem> items) {
    super(repository, items);
  }
}
