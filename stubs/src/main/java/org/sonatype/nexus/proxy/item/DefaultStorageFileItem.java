/*
 * Stand-in for the host: a file item kept in a file of the local storage, with its stored attributes.
 */
package org.sonatype.nexus.proxy.item;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.sonatype.nexus.proxy.attributes.Attributes;
import org.sonatype.nexus.proxy.repository.Repository;

public class DefaultStorageFileItem
    extends AbstractStorageItem
    implements StorageFileItem
{
  private final File file;

  private final Attributes attributes;

  public DefaultStorageFileItem(final Repository repository, final String path, final File file,
                                final Attributes attributes)
  {
    super(repository, path, file.lastModified());
    this.file = file;
    this.attributes = attributes;
  }

  @Override
  public Attributes getRepositoryItemAttributes() {
    return attributes;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return getContentLocator().getContent();
  }

  @Override
  public long getLength() {
    return file.length();
  }

  /**
   * This stub always answers false, while the host answers true for items whose content is
   * generated on request.
   */
  @Override
  public boolean isContentGenerated() {
    return false;
  }

  @Override
  public ContentLocator getContentLocator() {
    return new FileContentLocator(file);
  }
}
