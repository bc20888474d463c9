/*
 * Static helpers that answer two questions about a jar at a repository path: whether local storage
 * holds it, and whether it contains at least one .class entry.
 */
package com.telralix.nexus.staging.internal.rules;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Jar helping methods.
 */
public class JarHelper
{

  /**
   * Queries the repository's local storage directly rather than going through retrieveItem, and
   * reports only whether the item is there.
   */
  public static boolean hasJar(final Repository repository, final String jarPath)
      throws LocalStorageException
  {
    return repository.getLocalStorage().containsItem(repository,
        new ResourceStoreRequest(jarPath, true));
  }

  /**
   * Detects if given jar contains at least one {@code .class} file.
   *
   * @param jarPath repository relative path of jar file in repository.
   */
  public static boolean hasJavaClass(final Repository repository, final String jarPath)
      throws IOException, AccessDeniedException, ItemNotFoundException, IllegalOperationException
  {
    // Unlike hasJar, this goes through retrieveItem, so a missing jar throws
    // ItemNotFoundException. A non-file item at the path fails the cast with ClassCastException.
    final StorageFileItem jarItem =
        (StorageFileItem) repository.retrieveItem(new ResourceStoreRequest(jarPath));

    final JarInputStream is = new JarInputStream(jarItem.getInputStream());
    try {
      JarEntry entry;
      // Reads entries in stream order and stops at the first .class name. A jar holding only
      // resources, or no entries at all, returns false. The finally block closes the stream either
      // way.
      while ((entry = is.getNextJarEntry()) != null) {
        if (entry.getName().endsWith(".class")) {
          return true;
        }
      }
      return false;
    }
    finally {
      is.close();
    }
  }
}
