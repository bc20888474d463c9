/*
 * Stand-in for the host: the walker. Depth first from the start item: each item the filter's
 * shouldProcess accepts (collections too) goes to every processor in order; a collection is entered
 * when shouldProcessRecursively accepts it, its items in the context's item order (else by name).
 */
package org.sonatype.nexus.proxy.walker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;

@Named
@Singleton
public class DefaultWalker
    implements Walker
{
  @Override
  public void walk(final WalkerContext context) {
    try {
      visit(context, context.getRepository().retrieveItem(context.getResourceStoreRequest()));
    }
    catch (Exception e) {
      context.stop(e);
    }
    if (context.getStopCause() != null) {
      throw new WalkerException(context, context.getStopCause());
    }
  }

  private void visit(final WalkerContext context, final StorageItem item) throws Exception {
    final WalkerFilter filter = context.getFilter();
    if (filter.shouldProcess(context, item)) {
      for (WalkerProcessor processor : context.getProcessors()) {
        if (context.isStopped()) {
          return;
        }
        processor.processItem(context, item);
      }
    }
    if (item instanceof StorageCollectionItem && !context.isStopped()
        && filter.shouldProcessRecursively(context, (StorageCollectionItem) item)) {
      final List<StorageItem> items =
          new ArrayList<>(context.getRepository().list(new ResourceStoreRequest(item.getPath())));
      items.sort(context.getItemComparator() != null ? context.getItemComparator()
          : Comparator.comparing(StorageItem::getName));
      for (StorageItem child : items) {
        if (context.isStopped()) {
          return;
        }
        visit(context, child);
      }
    }
  }
}
