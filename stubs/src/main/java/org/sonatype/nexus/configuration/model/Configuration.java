/*
 * Stand-in for the host: the host's repository list as saved in <work>/conf/repositories.xml
 * (XStream): repositories and repository targets.
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class Configuration
{
  private List<CRepository> repositories = new ArrayList<>();

  private List<CRepositoryTarget> repositoryTargets = new ArrayList<>();

  public List<CRepository> getRepositories() {
    return repositories != null ? repositories : (repositories = new ArrayList<>());
  }

  public List<CRepositoryTarget> getRepositoryTargets() {
    return repositoryTargets != null ? repositoryTargets : (repositoryTargets = new ArrayList<>());
  }
}
