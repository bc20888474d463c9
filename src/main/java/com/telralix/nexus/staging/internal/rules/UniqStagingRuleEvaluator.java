/*
 * Flags staged artifacts that already exist in another repository, judged by the Maven index. The
 * rule walks the staging repository. The filter drops checksums, signatures, maven-metadata, paths
 * without a GAV and classified files, and for each POM/JAR pair it picks the one file that stands
 * for the coordinate. For each file that gets through, the processor first searches the index for
 * the same group, artifact and version outside the walked repository. Only if none is found does
 * it search by the file's SHA-1. Failures go into the RuleResult handed to each processor.
 */
package com.telralix.nexus.staging.internal.rules;

import com.google.common.collect.Sets;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.index.ArtifactInfo;
import org.apache.maven.index.IteratorSearchResponse;
import org.apache.maven.index.SearchType;
import org.apache.maven.model.Model;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.index.IndexerManager;
import org.sonatype.nexus.maven.MavenXpp3Reader;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.Gav;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;
import org.sonatype.nexus.util.DigesterUtils;

@Singleton
@Named("uniq-staging")
public class UniqStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
  private final GavCalculator gavCalculator;

  /**
   * Source of both the coordinate search and the checksum search in the processor.
   */
  private final IndexerManager indexerManager;

  /**
   * Holds no state, so this one instance serves every walk.
   */
  private final UniqWalkerFilter uniqWalkerFilter = new UniqWalkerFilter();

  @Inject
  public UniqStagingRuleEvaluator(final @Named("maven2") GavCalculator gavCalculator, final IndexerManager indexerManager) {
    this.gavCalculator = gavCalculator;
    this.indexerManager = indexerManager;
  }

  @Override
  protected WalkerFilter getWalkerFilter() {
    return uniqWalkerFilter;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleEvaluationResult)
  {
    // A fresh processor per call, so the set of already reported coordinates starts empty for each
    // walk.
    return new UniqStagingRuleWalkerProcessor(repository, ruleEvaluationResult);
  }

  /**
   * Walker filter that filters the unnecessary files from processing.
   */
  private class UniqWalkerFilter
      implements WalkerFilter
  {

    public boolean shouldProcess(WalkerContext ctx, StorageItem item) {
      final String path = item.getPath();

      // check for unwanted extension
      if (path.endsWith(".sha1") || path.endsWith(".sha256") || path.endsWith(".sha512") || path.endsWith(".md5")
          || path.endsWith(".asc")) {
        // ignore hashes and other extensions
        return false;
      }

      // ignore everything maven-metadata
      if (path.contains("maven-metadata")) {
        return false;
      }

      // Only files are examined further; collections and other items fall through to acceptance at
      // the end.
      if (item instanceof StorageFileItem) {
        //
        // if file extension is not pom check also it for pom packaging check to avoid unnecessary stuff to go forward
        //
        final Gav gav = gavCalculator.pathToGav(path);
        if (gav == null) {
          log.debug("Uniq staging rule ignored file with illegal GAV: {}", path);
          return false;
        }

        // Classified artifacts, such as a sources jar, are skipped, so only the main artifact of
        // each coordinate is checked.
        if (!StringUtils.isEmpty(gav.getClassifier())) {
          log.debug("Unique staging rule ignored classifiers: {}", path);
          return false;
        }

        // A POM goes on only when its own packaging is pom, since otherwise its jar stands for the
        // coordinate; e.g. a-1.pom with packaging jar is dropped while a-1.jar is processed.
        if (path.endsWith(".pom")) {
          // if POM, let's see whether the content says its packaging is "pom"
          try {
            return isPomPackaging((StorageFileItem) item);
          }
          catch (Exception e) {
            log.warn("Unique staging rule could not parse POM: {}", path, e);
            return false;
          }
        }
        else if (path.endsWith(".jar")) {
          // ok, got a jar, we have to check is there associated POM and it is "pom" packaging
          final ResourceStoreRequest pomRequest =
              new ResourceStoreRequest(path.substring(0, path.length() - ".jar".length()) + ".pom");
          try {
            final StorageItem pomItem = ctx.getRepository().retrieveItem(pomRequest);
            // A jar whose POM declares pom packaging is dropped, because that POM is already
            // processed in its place.
            if (isPomPackaging((StorageFileItem) pomItem)) {
              return false;
            }
          }
          catch (Exception e) {
            // A missing or unreadable POM, or an item that is not a file, ends up here, and the
            // jar is then accepted.
            log.debug("Could not get pom item", e);
          }
        }
      }

      // Reached by collections, jars without a pom-packaging POM, and unclassified files with
      // other extensions.
      return true;
    }

    public boolean shouldProcessRecursively(final WalkerContext ctx, final StorageCollectionItem coll) {
      // Matches any collection whose path begins with a dot directory at the root, so those whole
      // trees are skipped.
      return !coll.getPath().startsWith("/."); // don't go down hidden to avoid .index, .meta
    }

    /**
     * Simple method to read in from pom IS, and determine is model packaging "pom". The model's inheritance is not
     * resolved.
     */
    private boolean isPomPackaging(final StorageFileItem pomItem) throws IOException, XmlPullParserException {
      // The stream is closed in finally even when parsing throws; parse errors propagate to
      // shouldProcess, which treats them as reasons to skip the file.
      final InputStream is = pomItem.getInputStream();
      try {
        final Model pom = new MavenXpp3Reader().read(is);
        return "pom".equals(pom.getPackaging());
      }
      finally {
        is.close();
      }
    }
  }

  private class UniqStagingRuleWalkerProcessor
      extends AbstractStagingRuleWalkerProcessor
  {

    /**
     * Coordinates already reported in this walk, so several files sharing one coordinate (e.g.
     * a-1.jar and a-1.war) yield a single failure.
     */
    private Set<String> existingGavs = Sets.newHashSet();

    public UniqStagingRuleWalkerProcessor(final Repository repository, final RuleResult ruleResult) {
      super(repository, ruleResult);
    }

    @Override
    protected void processFileItem(final WalkerContext ctx, final StorageFileItem artifact)
        throws Exception
    {
      // The filter has already rejected paths that yield no GAV, so the coordinates are used
      // directly.
      final Gav gav = gavCalculator.pathToGav(artifact.getPath());

      // Exact match on group, artifact and version only; hits can include the walked repository
      // itself, which the loop skips.
      final IteratorSearchResponse gavResponse =
          indexerManager.searchArtifactIterator(gav.getGroupId(), gav.getArtifactId(), gav.getVersion(), null, null,
              null, 0, 10,
              10, false, SearchType.EXACT, null);

      try {
        for (ArtifactInfo ai : gavResponse) {
          // Entries from the repository being walked are the staged files themselves and don't
          // count as duplicates.
          if (ctx.getRepository().getId().equals(ai.repository)) {
            continue;
          }

          final String gavStr = gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion();
          if (!existingGavs.contains(gavStr)) {
            getRuleResult().addFailure(
                "Artifact is not unique: '" + gavStr + "' exists in repository '" + ai.repository + "' ");
            existingGavs.add(gavStr);
          }
          // The first outside hit ends the check whether or not it was just reported, so the
          // checksum search below runs only when no other repository holds this coordinate.
          return;
        }
      }
      finally {
        // Runs on every exit, including the early return above.
        gavResponse.close();
      }

      // Hashes the file's full content with SHA-1 and searches the index for any artifact with
      // that checksum, whatever its coordinates.
      final IteratorSearchResponse shaResponse =
          indexerManager.searchArtifactSha1ChecksumIterator(DigesterUtils.getSha1Digest(artifact.getInputStream()),
              null, null, null, null, null);

      try {
        for (ArtifactInfo ai : shaResponse) {
          // Snapshot hits are ignored, so identical content under a -SNAPSHOT version never fails
          // the rule.
          if (ai.version.endsWith("-SNAPSHOT")) {
            continue;
          }

          // just check if the same ARTIFACT exists with OTHER GAVs, too
          // we are here because we already checked GAV collision above!
          if (ai != null && !ctx.getRepository().getId().equals(ai.repository)) {
            // Reports the first non-snapshot match from another repository; unlike the coordinate
            // check, this failure is not recorded in existingGavs.
            getRuleResult().addFailure(
                "Artifact is not unique: '" + ai.groupId + ":" + ai.artifactId + ":" + ai.version
                    + "' in repository '" + ai.repository + "' is same as '" + artifact.getPath() + "'");
            return;
          }
        }
      }
      finally {
        shaResponse.close();
      }
    }
  }

}
