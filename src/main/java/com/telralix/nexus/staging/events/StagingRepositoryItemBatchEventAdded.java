package com.telralix.nexus.staging.events;

import java.util.Collection;

import org.sonatype.nexus.proxy.events.RepositoryItemBatchEventAdded;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * This event expresses that new items have been added to a repository.
 * Items are Staging suppressed.
 */
public class StagingRepositoryItemBatchEventAdded
    extends RepositoryItemBatchEventAdded
{
  /**
   * Adds no state. The separate subtype lets handlers recognise staging-suppressed additions by
   * their type.
   */
  public StagingRepositoryItemBatchEventAdded(Repository repository, Collection<StorageItem> items) {
    super(repository, items);
  }
}
