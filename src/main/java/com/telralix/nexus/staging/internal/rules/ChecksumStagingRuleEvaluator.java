/*
 * Implements a staging rule that walks a staging repository's Maven artifacts and checks the
 * checksum sidecar files next to each one. A walker filter lets through only files whose path
 * parses as Maven coordinates and which are not checksum or signature files. For each of these,
 * the processor works out one result per algorithm by fetching the sidecar and comparing it with
 * the digest attribute stored on the artifact. It then applies the required, one-or-more and
 * forbidden lists from the injected Configuration. Each problem is added as a message to the
 * shared rule result, and the walk carries on.
 */
package com.telralix.nexus.staging.internal.rules;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.MUtils;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Checksum {@link StagingRuleEvaluator}.
 */
@Named("checksum-staging")
@Singleton
public class ChecksumStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
  /**
   * Each constant pairs a sidecar suffix with the algorithm name used in failure messages. It
   * reads the expected digest from an attribute of the artifact itself, keyed digest.<suffix>.
   */
  @VisibleForTesting
  static enum Checksum
  {
    SHA_1("sha1", "SHA-1")
    {
      @Override
      public String getExpected(final StorageFileItem item) {
        return item.getRepositoryItemAttributes().get("digest.sha1");
      }
    },
    SHA_256("sha256", "SHA-256")
    {
      @Override
      public String getExpected(final StorageFileItem item) {
        return item.getRepositoryItemAttributes().get("digest.sha256");
      }
    },
    SHA_512("sha512", "SHA-512")
    {
      @Override
      public String getExpected(final StorageFileItem item) {
        return item.getRepositoryItemAttributes().get("digest.sha512");
      }
    },
    MD5("md5", "MD5")
    {
      @Override
      public String getExpected(final StorageFileItem item) {
        return item.getRepositoryItemAttributes().get("digest.md5");
      }
    };

    public final String suffix;

    public final String algorithm;

    private Checksum(String suffix, String algorithm) {
      this.suffix = Preconditions.checkNotNull(suffix);
      this.algorithm = Preconditions.checkNotNull(algorithm);
    }

    /**
     * Appends the suffix to the artifact path, e.g. /g/a/1.0/a-1.0.jar with SHA_1 gives
     * /g/a/1.0/a-1.0.jar.sha1.
     */
    public String getChecksumPath(final StorageFileItem item) {
      return String.format("%s.%s", item.getPath(), suffix);
    }

    /**
     * verifyChecksum treats a null or empty return as UNKNOWN.
     */
    public abstract String getExpected(StorageFileItem item);

    /**
     * Parses a comma-separated list of constant names, ignoring case, e.g. "sha_1,,md5" gives
     * [SHA_1, MD5] because empty segments are skipped. Null or empty input gives an empty list.
     * Segments are not trimmed, so " md5" is not a valid name, and any unknown name makes valueOf
     * throw IllegalArgumentException.
     */
    public static List<Checksum> configure(@Nullable final String checksums) {
      List<Checksum> result = new LinkedList<Checksum>();
      if (!Strings.isNullOrEmpty(checksums)) {
        for (String name : Splitter.on(',').omitEmptyStrings().split(checksums)) {
          result.add(Checksum.valueOf(name.toUpperCase(Locale.ENGLISH)));
        }
      }
      return result;
    }
  }

  /**
   * VALID: the sidecar exists and matches. UNKNOWN: the sidecar exists but the artifact has no
   * expected digest. MISSING: no sidecar was found. INVALID: the sidecar digest differs from the
   * expected one.
   */
  private static enum ChecksumResult
  {
    VALID,
    UNKNOWN,
    MISSING,
    INVALID
  }

  private static final Logger log = LoggerFactory.getLogger(ChecksumStagingRuleEvaluator.class);

  private final GavCalculator gavCalculator;

  /**
   * A single instance serves every walk; its only state is the evaluator's gavCalculator.
   */
  private final NonChecksumWalkerFilter nonChecksumWalkerFilter = new NonChecksumWalkerFilter();

  /**
   * Prefix for the placeholder keys used below. Each key ends in ":-default}", so required falls
   * back to SHA_1,MD5 and the other two lists fall back to empty.
   */
  private static final String CPREFIX = "${com.telralix.nexus.staging.internal.rules.ChecksumStagingRuleEvaluator";

  /**
   * Configuration injected from a bunch of properties.
   *
   * Checksums can be configured for 3 different scenarios: Required, OneOrMore and Forbidden;
   *
   * - Required: means that particular checksum must be uploaded. - OneOrMore: at least one of the listed checksums
   * must be uploaded and must be valid. - Forbidden: checksum must not be uploaded.
   *
   * You can configure the lists using the respective property (required, oneOrMore and forbidden). Every one of them
   * accepts a comma separated list of checksum names, case-insensitive: SHA_1, SHA_256, SHA_512, MD5. For example:
   *
   * oneOrMore=sha_1,md5,sha_256
   *
   * By default, required is set to SHA_1 and MD5
   */
  @Named
  @Singleton
  @VisibleForTesting
  static class Configuration
  {
    final List<Checksum> required;

    final List<Checksum> oneOrMore;

    final List<Checksum> forbidden;

    /**
     * Each property string goes through Checksum.configure, so a bad checksum name makes
     * construction of the configuration fail.
     */
    @Inject
    public Configuration(@Named(CPREFIX + ".required:-SHA_1,MD5}") @Nullable String required,
                         @Named(CPREFIX + ".oneOrMore:-}") @Nullable String oneOrMore,
                         @Named(CPREFIX + ".forbidden:-}") @Nullable String forbidden)
    {
      this.required = Checksum.configure(required);
      this.oneOrMore = Checksum.configure(oneOrMore);
      this.forbidden = Checksum.configure(forbidden);
    }

    /**
     * Starts with three empty mutable lists so the setters below can clear and refill them.
     */
    @VisibleForTesting
    Configuration() {
      required = new ArrayList<Checksum>();
      oneOrMore = new ArrayList<Checksum>();
      forbidden = new ArrayList<Checksum>();
    }

    @VisibleForTesting
    void required(final Checksum... checksums) {
      required.clear();
      required.addAll(Arrays.asList(checksums));
    }

    @VisibleForTesting
    void oneOrMore(final Checksum... checksums) {
      oneOrMore.clear();
      oneOrMore.addAll(Arrays.asList(checksums));
    }

    @VisibleForTesting
    void forbidden(final Checksum... checksums) {
      forbidden.clear();
      forbidden.addAll(Arrays.asList(checksums));
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append("required=").append(required)
          .append(", oneOrMore=").append(oneOrMore)
          .append(", forbidden=").append(forbidden)
          .toString();
    }
  }

  private final Configuration configuration;

  /**
   * The maven2 calculator is used only by the walker filter, to skip paths that do not parse as
   * Maven coordinates.
   */
  @Inject
  public ChecksumStagingRuleEvaluator(@Named("maven2") final GavCalculator gavCalculator,
                                      final Configuration configuration)
  {
    this.gavCalculator = Preconditions.checkNotNull(gavCalculator);
    this.configuration = Preconditions.checkNotNull(configuration);
  }

  @Override
  protected WalkerFilter getWalkerFilter() {
    return nonChecksumWalkerFilter;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleResult)
  {
    return new ChecksumStagingRuleWalkerProcessor(repository, ruleResult);
  }

  private class ChecksumStagingRuleWalkerProcessor
      extends AbstractStagingRuleWalkerProcessor
  {

    /**
     * Logs the configuration once for each processor, that is, once for each call to
     * getWalkerProcessor.
     */
    public ChecksumStagingRuleWalkerProcessor(final Repository repository, final RuleResult ruleResult) {
      super(repository, ruleResult);
      log.debug("Configuration: {}", configuration);
    }

    @Override
    protected void processFileItem(final WalkerContext context, final StorageFileItem item) throws Exception {
      String path = item.getPath();
      log.debug("Verifying checksums: {}", path);

      // perform same verification for all checksums
      Map<Checksum, ChecksumResult> results = new HashMap<Checksum, ChecksumResult>();
      // Every algorithm is checked whatever the configuration says. A sidecar that is present but
      // wrong or unverifiable therefore fails the rule even when its algorithm is in no list.
      for (Checksum checksum : Checksum.values()) {
        ChecksumResult result = verifyChecksum(item, checksum);
        log.trace("{} -> {}", checksum, result);
        results.put(checksum, result);
      }

      for (Checksum checksum : Checksum.values()) {
        ChecksumResult result = results.get(checksum);
        // MISSING is not a failure here; it only counts against the required and one-or-more
        // checks below.
        if (result == ChecksumResult.INVALID || result == ChecksumResult.UNKNOWN) {
          addFailure("%s %s: '%s'", result, checksum.algorithm, checksum.getChecksumPath(item));
        }
      }

      // verify required checksums
      for (Checksum checksum : configuration.required) {
        ChecksumResult result = results.get(checksum);
        // Only MISSING fails a required checksum. INVALID and UNKNOWN were already reported by the
        // loop above, so they are not reported twice.
        if (result == ChecksumResult.MISSING) {
          addFailure("Required %s: '%s'", checksum.algorithm, checksum.getChecksumPath(item));
        }
      }

      // verify one-or-more
      if (!configuration.oneOrMore.isEmpty()) {
        // Only VALID counts. For example, with oneOrMore=[SHA_256, SHA_512], SHA_256 INVALID and
        // SHA_512 MISSING, found stays 0 and one combined message lists both sidecar paths.
        int found = 0;
        for (Checksum checksum : configuration.oneOrMore) {
          ChecksumResult result = results.get(checksum);
          if (result == ChecksumResult.VALID) {
            found++;
          }
        }
        if (found == 0) {
          StringBuilder buff = new StringBuilder();
          buff.append("Requires one-of ");
          for (Iterator<Checksum> iter = configuration.oneOrMore.iterator(); iter.hasNext(); ) {
            Checksum checksum = iter.next();
            buff.append(String.format("%s: %s", checksum.algorithm, checksum.getChecksumPath(item)));
            if (iter.hasNext()) {
              buff.append(", ");
            }
          }
          addFailure(buff.toString());
        }
      }

      // verify forbidden checksums
      for (Checksum checksum : configuration.forbidden) {
        ChecksumResult result = results.get(checksum);
        // Any result other than MISSING, VALID included, means the sidecar exists, so the rule
        // fails.
        if (result != ChecksumResult.MISSING) {
          addFailure("Forbidden %s: '%s'", checksum.algorithm, checksum.getChecksumPath(item));
        }
      }
    }

    /**
     * Runs String.format on the message before adding it to the rule result shared by the walk.
     */
    private void addFailure(final String format, final Object... args) {
      getRuleResult().addFailure(String.format(format, args));
    }

    /**
     * Fetches the sidecar first, so a missing sidecar gives MISSING even when the artifact has no
     * expected digest. Once the sidecar is found, an absent expected digest gives UNKNOWN.
     * Otherwise the expected digest must exactly equal (case-sensitive String.equals) the digest
     * read from the sidecar. Exceptions other than ItemNotFoundException propagate out of the walk
     * step.
     */
    private ChecksumResult verifyChecksum(final StorageFileItem item, final Checksum checksum) throws Exception {
      try {
        ResourceStoreRequest request = new ResourceStoreRequest(checksum.getChecksumPath(item));
        StorageFileItem checksumItem = (StorageFileItem) getRepository().retrieveItem(request);
        String storedChecksum = MUtils.readDigestFromFileItem(checksumItem);
        String expectedChecksum = checksum.getExpected(item);
        if (Strings.isNullOrEmpty(expectedChecksum)) {
          return ChecksumResult.UNKNOWN;
        }
        if (!expectedChecksum.equals(storedChecksum)) {
          return ChecksumResult.INVALID;
        }
      }
      catch (ItemNotFoundException e) {
        return ChecksumResult.MISSING;
      }
      return ChecksumResult.VALID;
    }
  }

  /**
   * Chooses which walked items get checksum verification: only file items that are not sidecars or
   * signatures and that map to Maven coordinates.
   */
  private class NonChecksumWalkerFilter
      implements WalkerFilter
  {
    @Override
    public boolean shouldProcess(final WalkerContext context, final StorageItem item) {
      if (!(item instanceof StorageFileItem)) {
        // we want only files
        return false;
      }

      // Skipping sidecars and .asc signatures keeps the processor from looking for sidecars of
      // sidecars, e.g. a-1.0.jar.sha1.md5.
      final String path = item.getPath();
      if (path.endsWith(".sha1") || path.endsWith(".sha256") ||
          path.endsWith(".sha512") || path.endsWith(".md5") ||
          path.endsWith(".asc"))
      {
        return false;
      }

      // Paths that do not parse as Maven coordinates are not checked.
      if (gavCalculator.pathToGav(path) == null) {
        // if pathToGav returns null for .pom or any other file, it is invalid path
        return false;
      }

      return true;
    }

    @Override
    public boolean shouldProcessRecursively(final WalkerContext context, final StorageCollectionItem coll) {
      // Any collection whose path starts with "/." is not descended into, so top-level dot folders
      // are never walked.
      return !coll.getPath().startsWith("/.");
    }
  }
}
