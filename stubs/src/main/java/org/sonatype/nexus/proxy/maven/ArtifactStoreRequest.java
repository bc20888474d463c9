/*
 * Stand-in for the host: a request for the path of a GAV in a maven repository.
 */
package org.sonatype.nexus.proxy.maven;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.gav.Gav;

public class ArtifactStoreRequest
    extends ResourceStoreRequest
{
  public ArtifactStoreRequest(final MavenRepository repository, final Gav gav, final boolean localOnly) {
    super(repository.getGavCalculator().gavToPath(gav), localOnly);
  }
}
