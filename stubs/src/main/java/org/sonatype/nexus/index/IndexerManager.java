/* Stand-in for the host: its artifact search (see DefaultIndexerManager). */
package org.sonatype.nexus.index;

import java.util.List;

import org.apache.maven.index.ArtifactInfoFilter;
import org.apache.maven.index.IteratorSearchResponse;
import org.apache.maven.index.SearchType;

public interface IndexerManager
{
  /**
   * The artifacts with the given coordinates (null parts match anything), in the given repository
   * or in all.
   */
  IteratorSearchResponse searchArtifactIterator(String groupId, String artifactId, String version, String packaging,
                                                String classifier, String repositoryId, Integer from, Integer count,
                                                Integer hitLimit, boolean uniqueRGA, SearchType searchType,
                                                List<ArtifactInfoFilter> filters);

  /**
   * The artifacts whose content has the given SHA-1.
   */
  IteratorSearchResponse searchArtifactSha1ChecksumIterator(String sha1, String repositoryId, Integer from,
                                                            Integer count, Integer hitLimit,
                                                            List<ArtifactInfoFilter> filters);
}
