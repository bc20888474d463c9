/*
 * Stand-in for the host: a failure of a repository's local storage (e.g. a path leaving its folder).
 */
package org.sonatype.nexus.proxy;

import java.io.IOException;

public class LocalStorageException
    extends IOException
{
  public LocalStorageException(final String message) {
    super(message);
  }
}
