/*
 * Records one StagingArtifactItem per file the walker visits and keeps them in a list that callers
 * read after the walk.
 */
package com.telralix.nexus.staging.internal.task.walker;

import com.google.common.collect.Lists;

import java.util.List;

import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerProcessor;

/**
 * Collects the walked files, in walk order.
 */
public class FlatArtifactListRepositoryWalkerProcessor
    extends WalkerProcessor
{
  /**
   * getArtifacts() returns this list itself, not a copy, so changes made by a caller show up here.
   */
  private final List<StagingArtifactItem> artifacts = Lists.newArrayList();

  @Override
  protected void processFileItem(final WalkerContext context, final StorageFileItem item) {
    artifacts.add(new StagingArtifactItem(item));
  }

  public List<StagingArtifactItem> getArtifacts() {
    return artifacts;
  }
}
