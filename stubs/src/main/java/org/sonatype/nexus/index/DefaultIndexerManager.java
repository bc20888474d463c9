/*
 * Stand-in for the host: its artifact search. Instead of an index it walks the stored items of the
 * hosted repositories at each search: every file with Maven coordinates (checksums, signatures and
 * metadata left out) is one hit, with its repository, coordinates, extension and stored SHA-1.
 * EXACT compares whole values, SCORED prefixes; from/count page the hits; hitLimit and uniqueRGA
 * change nothing.
 */
package org.sonatype.nexus.index;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.index.ArtifactInfo;
import org.apache.maven.index.ArtifactInfoFilter;
import org.apache.maven.index.IteratorResultSet;
import org.apache.maven.index.IteratorSearchResponse;
import org.apache.maven.index.SearchType;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerProcessor;

@Named
@Singleton
public class DefaultIndexerManager
    implements IndexerManager
{
  private final RepositoryRegistry repositoryRegistry;

  private final GavCalculator gavCalculator;

  private final Walker walker;

  @Inject
  public DefaultIndexerManager(final RepositoryRegistry repositoryRegistry,
                               @Named("maven2") final GavCalculator gavCalculator, final Walker walker)
  {
    this.repositoryRegistry = repositoryRegistry;
    this.gavCalculator = gavCalculator;
    this.walker = walker;
  }

  @Override
  public IteratorSearchResponse searchArtifactIterator(final String groupId, final String artifactId,
                                                       final String version, final String packaging,
                                                       final String classifier, final String repositoryId,
                                                       final Integer from, final Integer count, final Integer hitLimit,
                                                       final boolean uniqueRGA, final SearchType searchType,
                                                       final List<ArtifactInfoFilter> filters)
  {
    return search(repositoryId, from, count, filters,
        ai -> matches(groupId, ai.groupId, searchType) && matches(artifactId, ai.artifactId, searchType)
            && matches(version, ai.version, searchType) && matches(packaging, ai.fextension, searchType)
            && matches(classifier, ai.classifier, searchType));
  }

  @Override
  public IteratorSearchResponse searchArtifactSha1ChecksumIterator(final String sha1, final String repositoryId,
                                                                   final Integer from, final Integer count,
                                                                   final Integer hitLimit,
                                                                   final List<ArtifactInfoFilter> filters)
  {
    return search(repositoryId, from, count, filters, ai -> sha1.equalsIgnoreCase(ai.sha1));
  }

  private static boolean matches(final String wanted, final String value, final SearchType type) {
    return wanted == null || (value != null && (type == SearchType.EXACT ? value.equals(wanted) : value.startsWith(wanted)));
  }

  private IteratorSearchResponse search(final String repositoryId, final Integer from, final Integer count,
                                        final List<ArtifactInfoFilter> filters, final Predicate<ArtifactInfo> query)
  {
    final List<ArtifactInfo> hits = new ArrayList<>();
    for (Repository repository : repositoryRegistry.getRepositories()) {
      if (repository.adaptToFacet(HostedRepository.class) != null
          && (repositoryId == null || repositoryId.equals(repository.getId()))) {
        final WalkerContext context = new DefaultWalkerContext(repository, new ResourceStoreRequest("/"), null);
        context.getProcessors().add(new WalkerProcessor()
        {
          @Override
          protected void processFileItem(final WalkerContext ctx, final StorageFileItem item) {
            final ArtifactInfo ai = artifactInfo(repository, item);
            // Each filter gets a null indexing context, whereas Maven Indexer passes the context
            // of the index being searched, so a filter that reads its context fails here.
            if (ai != null && query.test(ai) && (filters == null || filters.stream().allMatch(f -> f.accepts(null, ai)))) {
              hits.add(ai);
            }
          }
        });
        walker.walk(context);
      }
    }
    final List<ArtifactInfo> page = hits.subList(Math.min(from == null ? 0 : from, hits.size()),
        count == null ? hits.size() : Math.min(hits.size(), (from == null ? 0 : from) + count));
    final Iterator<ArtifactInfo> iterator = page.iterator();
    // The response carries a null query and close() releases nothing, whereas an index-backed
    // result set holds its searchers until it is closed.
    return new IteratorSearchResponse(null, hits.size(), new IteratorResultSet()
    {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public ArtifactInfo next() {
        return iterator.next();
      }

      @Override
      public Iterator<ArtifactInfo> iterator() {
        return this;
      }

      @Override
      public int getTotalProcessedArtifactInfoCount() {
        return page.size();
      }

      @Override
      public void close() {
      }
    });
  }

  private ArtifactInfo artifactInfo(final Repository repository, final StorageFileItem item) {
    final Gav gav = gavCalculator.pathToGav(item.getPath());
    if (gav == null || gav.isHash() || gav.isSignature()) {
      return null;
    }
    final ArtifactInfo ai = new ArtifactInfo(repository.getId(), gav.getGroupId(), gav.getArtifactId(),
        gav.getVersion(), gav.getClassifier());
    ai.fextension = gav.getExtension();
    ai.fname = item.getName();
    ai.sha1 = item.getRepositoryItemAttributes().get("digest.sha1");
    return ai;
  }
}
