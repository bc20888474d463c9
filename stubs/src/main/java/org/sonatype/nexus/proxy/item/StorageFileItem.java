/*
 * Stand-in for the host: a file item.
 */
package org.sonatype.nexus.proxy.item;

import java.io.IOException;
import java.io.InputStream;

public interface StorageFileItem
    extends StorageItem
{
  InputStream getInputStream() throws IOException;

  long getLength();

  /**
   * True for content made on request (never stored); stored files are not.
   */
  boolean isContentGenerated();

  ContentLocator getContentLocator();
}
