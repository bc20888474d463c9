/*
 * Stand-in for the host: an item of a repository (file or collection) at a path.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.attributes.Attributes;

public interface StorageItem
{
  String getPath();

  /**
   * The last path element ("" for the root).
   */
  String getName();

  /**
   * The path of the collection holding this item (null for the root).
   */
  String getParentPath();

  String getRepositoryId();

  RepositoryItemUid getRepositoryItemUid();

  Attributes getRepositoryItemAttributes();

  /**
   * Last modification, milliseconds since the epoch.
   */
  long getModified();
}
