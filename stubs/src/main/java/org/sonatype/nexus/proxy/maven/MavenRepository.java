/*
 * Stand-in for the host: a repository in the Maven 2 layout (see M2HostedRepository).
 */
package org.sonatype.nexus.proxy.maven;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;

public interface MavenRepository
    extends Repository
{
  GavCalculator getGavCalculator();

  /**
   * Stores the item, then its SHA-1 and MD5 as the files path.sha1 and path.md5.
   */
  void storeItemWithChecksums(ResourceStoreRequest request, InputStream content, Map<String, String> attributes)
      throws IllegalOperationException, IOException;
}
