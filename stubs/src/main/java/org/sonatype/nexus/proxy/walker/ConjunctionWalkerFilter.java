/*
 * Stand-in for the host: a walker filter accepting what all its filters accept (asked in order,
 * until one refuses).
 */
package org.sonatype.nexus.proxy.walker;

import java.util.List;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

public class ConjunctionWalkerFilter
    implements WalkerFilter
{
  private final List<WalkerFilter> filters;

  public ConjunctionWalkerFilter(final WalkerFilter... filters) {
    this.filters = List.of(filters);
  }

  @Override
  public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
    return filters.stream().allMatch(filter -> filter.shouldProcess(context, item));
  }

  @Override
  public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem collection) {
    return filters.stream().allMatch(filter -> filter.shouldProcessRecursively(context, collection));
  }
}
