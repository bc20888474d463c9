/*
 * Wraps a storage file item found during a walk and exposes its name, repository id, path and
 * stored SHA-1 digest, reading each straight from the wrapped item.
 */
package com.telralix.nexus.staging.internal.task.walker;

import com.google.common.base.Preconditions;

import org.sonatype.nexus.proxy.item.StorageFileItem;

/**
 * Staging artifact wrapper class.
 */
public class StagingArtifactItem
{

  private final StorageFileItem item;

  public StagingArtifactItem(final StorageFileItem item) {
    // Fails fast on a null item, so every getter can dereference it without its own check.
    this.item = Preconditions.checkNotNull(item);
  }

  public StorageFileItem getItem() {
    return item;
  }

  public String getName() {
    return item.getName();
  }

  public String getRepositoryId() {
    return item.getRepositoryId();
  }

  public String getPath() {
    return item.getPath();
  }

  public String getSha1Hash() {
      if (!item.isContentGenerated()) {
          return item.getRepositoryItemAttributes().get("digest.sha1");
      } else {
          // generated content has no stored digest
          return null;
      }
  }

}
