/*
 * Stand-in for the host: a hosted maven2 repository, its items in its local storage's folder; the
 * write policy is enforced when storing and deleting.
 */
package org.sonatype.nexus.proxy.maven;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.repository.AbstractRepository;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;
import org.sonatype.nexus.proxy.storage.local.FileLocalRepositoryStorage;

public class M2HostedRepository
    extends AbstractRepository
    implements MavenRepository, HostedRepository
{
  private final GavCalculator gavCalculator;

  public M2HostedRepository(final CRepository configuration, final ContentClass contentClass,
                            final FileLocalRepositoryStorage localStorage, final GavCalculator gavCalculator)
  {
    super(configuration, contentClass, localStorage);
    this.gavCalculator = gavCalculator;
  }

  @Override
  public GavCalculator getGavCalculator() {
    return gavCalculator;
  }

  @Override
  public StorageItem retrieveItem(final ResourceStoreRequest request) throws ItemNotFoundException, IOException {
    return getLocalStorage().retrieveItem(this, request.getRequestPath());
  }

  @Override
  public List<StorageItem> list(final ResourceStoreRequest request) throws ItemNotFoundException, IOException {
    return getLocalStorage().list(this, request.getRequestPath());
  }

  /**
   * READ_ONLY refuses; ALLOW_WRITE_ONCE refuses an existing item other than maven metadata.
   */
  @Override
  public synchronized void storeItem(final ResourceStoreRequest request, final InputStream content,
                                     final Map<String, String> attributes)
      throws IllegalOperationException, IOException
  {
    // The stub checks only the write policy, while the host's maven2 hosted repositories also
    // refuse paths outside their release or snapshot policy, such as a snapshot stored into a
    // release repository.
    final String path = request.getRequestPath();
    if (getWritePolicy() == RepositoryWritePolicy.READ_ONLY) {
      throw new IllegalOperationException("Repository " + getId() + " is read-only: can't store " + path);
    }
    if (getWritePolicy() == RepositoryWritePolicy.ALLOW_WRITE_ONCE && !M2ArtifactRecognizer.isMetadata(path)
        && getLocalStorage().containsItem(this, request)) {
      throw new IllegalOperationException("Repository " + getId() + " does not allow updating " + path);
    }
    getLocalStorage().storeItem(path, content, attributes);
  }

  @Override
  public synchronized void storeItemWithChecksums(final ResourceStoreRequest request, final InputStream content,
                                                  final Map<String, String> attributes)
      throws IllegalOperationException, IOException
  {
    storeItem(request, content, attributes);
    final String path = request.getRequestPath();
    try {
      final StorageItem item = retrieveItem(request);
      for (String hash : new String[]{"sha1", "md5"}) {
        final String digest = item.getRepositoryItemAttributes().get("digest." + hash);
        storeItem(new ResourceStoreRequest(path + "." + hash),
            new ByteArrayInputStream(digest.getBytes(StandardCharsets.UTF_8)), null);
      }
    }
    catch (ItemNotFoundException e) {
      throw new IOException("Stored item vanished: " + getId() + ":" + path, e);
    }
  }

  @Override
  public void deleteItem(final ResourceStoreRequest request)
      throws IllegalOperationException, ItemNotFoundException, IOException
  {
    if (getWritePolicy() == RepositoryWritePolicy.READ_ONLY) {
      throw new IllegalOperationException("Repository " + getId() + " is read-only: can't delete " + request);
    }
    getLocalStorage().deleteItem(request.getRequestPath());
  }
}
