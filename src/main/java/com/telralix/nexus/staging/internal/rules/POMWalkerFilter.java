/*
 * Limits a repository walk to POM files other than "-build.pom" files, and keeps the walk out of
 * collections whose path begins with "/.".
 */
package com.telralix.nexus.staging.internal.rules;

import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * WalkerFilter that filters the walker context to only POMs.
 */
public class POMWalkerFilter
    implements WalkerFilter
{
  public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
    if (item instanceof StorageFileItem) {
      // For example, "/g/a/1.0/a-1.0.pom" passes but "/g/a/1.0/a-1.0-build.pom" does not.
      return item.getPath().endsWith(".pom") && !item.getPath().endsWith("-build.pom");
    }

    return false;
  }

  public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem collection) {
    // This is a prefix test on the full path, so only top-level collections such as "/.meta" are
    // skipped, while "/g/.hidden" is still walked.
    return !collection.getPath().startsWith("/.");
  }
}
