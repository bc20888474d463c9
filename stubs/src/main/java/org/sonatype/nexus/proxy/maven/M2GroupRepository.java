/*
 * Stand-in for the host: a maven2 group; its ordered members' items are read through it (the first
 * member holding a path wins); it stores nothing.
 */
package org.sonatype.nexus.proxy.maven;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.DefaultStorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.AbstractRepository;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.local.FileLocalRepositoryStorage;

public class M2GroupRepository
    extends AbstractRepository
    implements GroupRepository
{
  private final RepositoryRegistry registry;

  public M2GroupRepository(final CRepository configuration, final ContentClass contentClass,
                           final FileLocalRepositoryStorage localStorage, final RepositoryRegistry registry)
  {
    super(configuration, contentClass, localStorage);
    this.registry = registry;
  }

  @Override
  public synchronized List<String> getMemberRepositoryIds() {
    return List.copyOf(getCurrentConfiguration().getMemberRepositoryIds());
  }

  @Override
  public List<Repository> getMemberRepositories() {
    final List<Repository> members = new ArrayList<>();
    for (String id : getMemberRepositoryIds()) {
      try {
        members.add(registry.getRepository(id));
      }
      catch (NoSuchRepositoryException e) {
        // deleted meanwhile
      }
    }
    return members;
  }

  /**
   * The stub only refuses the group as its own member, while the host also refuses members whose
   * content class is incompatible with the group's.
   */
  @Override
  public synchronized void setMemberRepositoryIds(final List<String> repositoryIds) throws NoSuchRepositoryException {
    for (String id : repositoryIds) {
      if (registry.getRepository(id) == this) {
        throw new NoSuchRepositoryException("Group " + getId() + " can't be a member of itself");
      }
    }
    getCurrentConfiguration().getMemberRepositoryIds().clear();
    repositoryIds.stream().distinct().forEach(getCurrentConfiguration().getMemberRepositoryIds()::add);
  }

  @Override
  public synchronized void addMemberRepositoryId(final String repositoryId) {
    if (!registry.repositoryIdExists(repositoryId) || getId().equals(repositoryId)) {
      throw new ConfigurationException("Repository " + repositoryId + " can't be a member of group " + getId(), null);
    }
    if (!getCurrentConfiguration().getMemberRepositoryIds().contains(repositoryId)) {
      getCurrentConfiguration().getMemberRepositoryIds().add(repositoryId);
    }
  }

  @Override
  public synchronized void removeMemberRepositoryId(final String repositoryId) {
    getCurrentConfiguration().getMemberRepositoryIds().remove(repositoryId);
  }

  /**
   * For every path, including maven-metadata.xml, the stub returns the first member's item, while
   * the host's maven2 group merges its members' metadata files into one.
   */
  @Override
  public StorageItem retrieveItem(final ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, AccessDeniedException, IOException
  {
    final String path = request.getRequestPath();
    for (Repository member : getMemberRepositories()) {
      try {
        final StorageItem item = member.retrieveItem(request);
        return item instanceof StorageCollectionItem ? new DefaultStorageCollectionItem(this, path, item.getModified()) : item;
      }
      catch (ItemNotFoundException e) {
        // the next member
      }
    }
    if ("/".equals(path)) {
      return new DefaultStorageCollectionItem(this, path, 0);
    }
    throw new ItemNotFoundException("Item not found: " + getId() + ":" + path);
  }

  @Override
  public List<StorageItem> list(final ResourceStoreRequest request) throws ItemNotFoundException, IOException {
    final Map<String, StorageItem> merged = new TreeMap<>();
    boolean found = "/".equals(request.getRequestPath());
    for (Repository member : getMemberRepositories()) {
      try {
        for (StorageItem item : member.list(request)) {
          merged.putIfAbsent(item.getName(), item instanceof StorageCollectionItem
              ? new DefaultStorageCollectionItem(this, item.getPath(), item.getModified()) : item);
        }
        found = true;
      }
      catch (ItemNotFoundException e) {
        // the next member
      }
    }
    if (!found) {
      throw new ItemNotFoundException("Item not found: " + getId() + ":" + request);
    }
    return new ArrayList<>(merged.values());
  }

  @Override
  public void storeItem(final ResourceStoreRequest request, final InputStream content, final Map<String, String> attributes)
      throws IllegalOperationException
  {
    throw new IllegalOperationException("Group " + getId() + " can't store " + request);
  }

  @Override
  public void deleteItem(final ResourceStoreRequest request) throws IllegalOperationException {
    throw new IllegalOperationException("Group " + getId() + " can't delete " + request);
  }
}
