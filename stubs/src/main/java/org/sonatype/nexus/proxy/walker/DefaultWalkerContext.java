/*
 * Stand-in for the host: one walk of a repository from a path, with its filter (null: the
 * DefaultStoreWalkerFilter), processors, shared values, item order and stop state.
 */
package org.sonatype.nexus.proxy.walker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultWalkerContext
    implements WalkerContext
{
  private final Repository repository;

  private final ResourceStoreRequest request;

  private final WalkerFilter filter;

  private final Map<String, Object> context = new HashMap<>();

  private final List<WalkerProcessor> processors = new ArrayList<>();

  private Comparator<StorageItem> itemComparator;

  private volatile boolean stopped;

  private volatile Throwable stopCause;

  public DefaultWalkerContext(final Repository repository, final ResourceStoreRequest request,
                              final WalkerFilter filter)
  {
    this.repository = repository;
    this.request = request;
    this.filter = filter != null ? filter : new DefaultStoreWalkerFilter();
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  @Override
  public ResourceStoreRequest getResourceStoreRequest() {
    return request;
  }

  @Override
  public WalkerFilter getFilter() {
    return filter;
  }

  @Override
  public Map<String, Object> getContext() {
    return context;
  }

  @Override
  public List<WalkerProcessor> getProcessors() {
    return processors;
  }

  @Override
  public Comparator<StorageItem> getItemComparator() {
    return itemComparator;
  }

  public void setItemComparator(final Comparator<StorageItem> itemComparator) {
    this.itemComparator = itemComparator;
  }

  @Override
  public void stop(final Throwable cause) {
    stopCause = cause;
    stopped = true;
  }

  @Override
  public boolean isStopped() {
    return stopped;
  }

  @Override
  public Throwable getStopCause() {
    return stopCause;
  }
}
