/*
 * Stand-in for the host: the local storage of a repository (see FileLocalRepositoryStorage).
 */
package org.sonatype.nexus.proxy.storage.local;

import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface LocalRepositoryStorage
{
  boolean containsItem(Repository repository, ResourceStoreRequest request) throws LocalStorageException;
}
