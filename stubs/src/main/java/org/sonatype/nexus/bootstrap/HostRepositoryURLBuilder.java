/*
 * Stand-in for the host: the URLs of repository content (RepositoryURLBuilder), on the running
 * HTTP port: http://127.0.0.1:<port>/content/repositories/<id>.
 */
package org.sonatype.nexus.bootstrap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.rest.RepositoryURLBuilder;

@Named
@Singleton
public class HostRepositoryURLBuilder
    implements RepositoryURLBuilder
{
  private final String base;

  @Inject
  public HostRepositoryURLBuilder(@Named("${host.port}") final String port) {
    this.base = "http://127.0.0.1:" + port + "/content/repositories/";
  }

  @Override
  public String getRepositoryContentUrl(final Repository repository) {
    return base + repository.getId();
  }
}
