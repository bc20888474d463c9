/*
 * Stand-in for the host: base of the events about a batch of items of a repository.
 */
package org.sonatype.nexus.proxy.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.sonatype.nexus.events.AbstractEvent;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class RepositoryItemBatchEvent
    extends AbstractEvent<Repository>
{
  private final Repository repository;

  private final List<StorageItem> items;

  public RepositoryItemBatchEvent(final Repository repository, final Collection<StorageItem> items) {
    super(repository);
    this.repository = repository;
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
  }

  public Repository getRepository() {
    return repository;
  }

  public List<StorageItem> getItems() {
    return items;
  }
}
