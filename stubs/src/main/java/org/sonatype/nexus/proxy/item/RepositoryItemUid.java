/*
 * Stand-in for the host: the identity of an item (repository and path) and the attributes derived
 * from it (see DefaultRepositoryItemUid).
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.item.uid.Attribute;
import org.sonatype.nexus.proxy.repository.Repository;

public interface RepositoryItemUid
{
  Repository getRepository();

  String getPath();

  /**
   * The value of the given attribute for this item (false when the attribute gives none).
   */
  <A extends Attribute<Boolean>> boolean getBooleanAttributeValue(Class<A> attribute);
}
