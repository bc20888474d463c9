/*
 * Stand-in for the host: content kept in a file of the local storage.
 */
package org.sonatype.nexus.proxy.item;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileContentLocator
    implements ContentLocator
{
  private final File file;

  public FileContentLocator(final File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  @Override
  public InputStream getContent() throws IOException {
    return new FileInputStream(file);
  }
}
