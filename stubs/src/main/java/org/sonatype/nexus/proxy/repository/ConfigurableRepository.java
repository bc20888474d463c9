/*
 * Stand-in for the host: the settings of a repository to be created from a template.
 */
package org.sonatype.nexus.proxy.repository;

public interface ConfigurableRepository
{
  void setId(String id);

  void setName(String name);

  void setWritePolicy(RepositoryWritePolicy writePolicy);

  void setUserManaged(boolean userManaged);

  void setExposed(boolean exposed);

  void setIndexable(boolean indexable);

  void setSearchable(boolean searchable);
}
