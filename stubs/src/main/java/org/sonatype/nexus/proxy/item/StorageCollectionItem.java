/*
 * Stand-in for the host: a collection (folder) item.
 */
package org.sonatype.nexus.proxy.item;

public interface StorageCollectionItem
    extends StorageItem
{
}
