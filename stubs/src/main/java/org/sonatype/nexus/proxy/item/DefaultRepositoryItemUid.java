/*
 * Stand-in for the host: the identity of an item; attribute values are computed by the attribute
 * class from the path.
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.item.uid.Attribute;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultRepositoryItemUid
    implements RepositoryItemUid
{
  private final Repository repository;

  private final String path;

  public DefaultRepositoryItemUid(final Repository repository, final String path) {
    this.repository = repository;
    this.path = path;
  }

  @Override
  public Repository getRepository() {
    return repository;
  }

  @Override
  public String getPath() {
    return path;
  }

  /**
   * This stub creates a new attribute object by reflection on each call, while the host looks the
   * attribute up through its uid attribute manager.
   */
  @Override
  public <A extends Attribute<Boolean>> boolean getBooleanAttributeValue(final Class<A> attribute) {
    try {
      return Boolean.TRUE.equals(attribute.getDeclaredConstructor().newInstance().getValueFor(this));
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Attribute can't be created: " + attribute.getName(), e);
    }
  }

  @Override
  public String toString() {
    return repository.getId() + ":" + path;
  }
}
