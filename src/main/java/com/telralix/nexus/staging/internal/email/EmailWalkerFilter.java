/*
 * Decides, during a repository walk, which items a staging mail lists. An item is processed when
 * the Maven recognizer sees its path as neither metadata nor a checksum. The walk does not enter
 * any collection whose path starts with "/.".
 */
package com.telralix.nexus.staging.internal.email;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * The items a mail lists: artifacts, without Maven metadata, checksums and hidden folders ("/.").
 */
public class EmailWalkerFilter
    implements WalkerFilter
{
  @Override
  public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
    return !M2ArtifactRecognizer.isMetadata(item.getPath()) && !M2ArtifactRecognizer.isChecksum(item.getPath());
  }

  @Override
  public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem collection) {
    // For example, "/.index" is not entered, while "/org" is walked into.
    return !collection.getPath().startsWith("/.");
  }
}
