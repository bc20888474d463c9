/*
 * Stand-in for the host: base of the items of a repository (identity, path parts, modified time).
 */
package org.sonatype.nexus.proxy.item;

import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.repository.Repository;

public abstract class AbstractStorageItem
    implements StorageItem
{
  private final RepositoryItemUid uid;

  private final long modified;

  protected AbstractStorageItem(final Repository repository, final String path, final long modified) {
    this.uid = new DefaultRepositoryItemUid(repository, path);
    this.modified = modified;
  }

  @Override
  public String getPath() {
    return uid.getPath();
  }

  @Override
  public String getName() {
    return getPath().substring(getPath().lastIndexOf('/') + 1);
  }

  @Override
  public String getParentPath() {
    final int slash = getPath().lastIndexOf('/');
    return getPath().equals("/") ? null : slash == 0 ? "/" : getPath().substring(0, slash);
  }

  @Override
  public String getRepositoryId() {
    return uid.getRepository().getId();
  }

  @Override
  public RepositoryItemUid getRepositoryItemUid() {
    return uid;
  }

  @Override
  public Attributes getRepositoryItemAttributes() {
    // Every item answers null for every attribute in this stub, while the host's items carry the
    // attributes stored with them, such as their digests.
    return key -> null;
  }

  @Override
  public long getModified() {
    return modified;
  }

  @Override
  public String toString() {
    return uid.toString();
  }
}
