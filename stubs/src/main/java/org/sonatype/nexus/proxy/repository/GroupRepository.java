/*
 * Stand-in for the host: a repository showing the items of its ordered members (see
 * maven.M2GroupRepository).
 */
package org.sonatype.nexus.proxy.repository;

import java.util.List;

import org.sonatype.nexus.proxy.NoSuchRepositoryException;

public interface GroupRepository
    extends Repository
{
  List<Repository> getMemberRepositories();

  List<String> getMemberRepositoryIds();

  void setMemberRepositoryIds(List<String> repositoryIds) throws NoSuchRepositoryException;

  /**
   * Appends a member (no change when it is one already); an unknown id is a ConfigurationException.
   */
  void addMemberRepositoryId(String repositoryId);

  void removeMemberRepositoryId(String repositoryId);
}
