/*
 * Stand-in for the host: the saved settings of a repository (also what a template configures):
 * provider role (HostedRepository or GroupRepository class name), content class, flags, write
 * policy, local status, local storage (null: <work>/storage/<id>) and group members.
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.proxy.repository.ConfigurableRepository;
import org.sonatype.nexus.proxy.repository.LocalStatus;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;

public class CRepository
    implements ConfigurableRepository
{
  private String id;

  private String name;

  private String providerRole;

  private String contentClass;

  private RepositoryWritePolicy writePolicy = RepositoryWritePolicy.ALLOW_WRITE;

  private LocalStatus localStatus = LocalStatus.IN_SERVICE;

  private boolean exposed = true;

  private boolean browseable = true;

  private boolean indexable = true;

  private boolean searchable = true;

  private boolean userManaged = true;

  private CLocalStorage localStorage;

  private List<String> memberRepositoryIds = new ArrayList<>();

  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  public String getProviderRole() {
    return providerRole;
  }

  public void setProviderRole(final String providerRole) {
    this.providerRole = providerRole;
  }

  public String getContentClass() {
    return contentClass;
  }

  public void setContentClass(final String contentClass) {
    this.contentClass = contentClass;
  }

  public RepositoryWritePolicy getWritePolicy() {
    return writePolicy;
  }

  @Override
  public void setWritePolicy(final RepositoryWritePolicy writePolicy) {
    this.writePolicy = writePolicy;
  }

  public LocalStatus getLocalStatus() {
    return localStatus;
  }

  public void setLocalStatus(final LocalStatus localStatus) {
    this.localStatus = localStatus;
  }

  public boolean isExposed() {
    return exposed;
  }

  @Override
  public void setExposed(final boolean exposed) {
    this.exposed = exposed;
  }

  public void setBrowseable(final boolean browseable) {
    this.browseable = browseable;
  }

  @Override
  public void setIndexable(final boolean indexable) {
    this.indexable = indexable;
  }

  @Override
  public void setSearchable(final boolean searchable) {
    this.searchable = searchable;
  }

  @Override
  public void setUserManaged(final boolean userManaged) {
    this.userManaged = userManaged;
  }

  public CLocalStorage getLocalStorage() {
    return localStorage;
  }

  public void setLocalStorage(final CLocalStorage localStorage) {
    this.localStorage = localStorage;
  }

  /**
   * The group members' ids in order (mutable; empty for hosted repositories).
   */
  public List<String> getMemberRepositoryIds() {
    return memberRepositoryIds != null ? memberRepositoryIds : (memberRepositoryIds = new ArrayList<>());
  }
}
