/*
 * Stand-in for the host: one walk of a repository from a path (see DefaultWalkerContext).
 */
package org.sonatype.nexus.proxy.walker;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public interface WalkerContext
{
  Repository getRepository();

  ResourceStoreRequest getResourceStoreRequest();

  WalkerFilter getFilter();

  /**
   * Values the walk's processors share (live, mutable).
   */
  Map<String, Object> getContext();

  /**
   * The processors (mutable), called in order for each accepted item.
   */
  List<WalkerProcessor> getProcessors();

  /**
   * The order of the items of each collection (null: by name).
   */
  Comparator<StorageItem> getItemComparator();

  /**
   * Ends the walk after the current item; with a cause, the walk fails with a WalkerException.
   */
  void stop(Throwable cause);

  boolean isStopped();

  Throwable getStopCause();
}
