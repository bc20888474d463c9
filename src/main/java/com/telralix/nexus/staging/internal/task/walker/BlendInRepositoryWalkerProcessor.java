/*
 * Stores every file the walker visits into the target repository under the same path, reading each
 * item through its input stream. The same attribute map is passed to every store. A running count
 * of stored files can be read afterwards with getCount().
 */
package com.telralix.nexus.staging.internal.task.walker;

import java.io.InputStream;
import java.util.Map;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerProcessor;

/**
 * Copies the walked files into the target repository at the same paths, with the given attributes.
 */
public class BlendInRepositoryWalkerProcessor
    extends WalkerProcessor
{
  private final Repository target;

  private final Map<String, String> properties;

  private int count;

  public BlendInRepositoryWalkerProcessor(final Repository target, final Map<String, String> properties) {
    this.target = target;
    this.properties = properties;
  }

  @Override
  protected void processFileItem(final WalkerContext context, final StorageFileItem item) throws Exception {
    // try-with-resources closes the source stream even when storeItem throws.
    try (InputStream in = item.getInputStream()) {
      target.storeItem(new ResourceStoreRequest(item.getPath()), in, properties);
    }
    // Incremented only after storeItem returns, so a file whose store fails is not counted.
    count++;
  }

  public int getCount() {
    return count;
  }
}
