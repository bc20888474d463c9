/*
 * Stand-in for the host: an attribute derived from an item's identity.
 */
package org.sonatype.nexus.proxy.item.uid;

import org.sonatype.nexus.proxy.item.RepositoryItemUid;

public interface Attribute<T>
{
  T getValueFor(RepositoryItemUid uid);
}
