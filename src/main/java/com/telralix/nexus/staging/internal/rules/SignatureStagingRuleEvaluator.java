package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.pgp.PGPKeyManager;
import com.telralix.nexus.pgp.PGPValidationFailure;
import com.telralix.nexus.pgp.PGPValidationResult;
import com.telralix.nexus.pgp.persist.PGPConfiguration;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Signature rule evaluator.
 */
@Singleton
@Named("signature-staging")
public class SignatureStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{

  private static final String PROPERTY_PREFIX = "com.telralix.nexus.staging.internal.rules.SignatureStagingRuleEvaluator";

  /**
   * The allowlist can be overridden through this property. When it is unset,
   * DEFAULT_EXTENSION_ALLOWLIST is injected instead.
   */
  private static final String EXTENSION_ALLOWLIST_PROPERTY = PROPERTY_PREFIX + ".extensionAllowlist";

  /**
   * The default list of file name endings to be allowed (not needed to have a signature in close): checksums,
   * signatures, sigstore bundles and maven-metadata.xml.
   */
  private static final String DEFAULT_EXTENSION_ALLOWLIST = ".sha1,.sha256,.sha512,.md5,.asc,.sigstore,.sigstore.json,maven-metadata.xml";

  /**
   * The PGP key manager.
   */
  private final PGPKeyManager pgpKeyManager;

  /**
   * The gav calculator
   */
  private final GavCalculator gavCalculator;

  /**
   * The PGP configuration (for display purposes - URLs)
   */
  private final PGPConfiguration pgpConfiguration;

  /**
   * The filter implementation of the {@link WalkerFilter}.
   */
  private final SignatureRuleWalkerFilter signatureRuleWalkerFilter;

  /**
   * Constructor.
   *
   */
  @Inject
  public SignatureStagingRuleEvaluator(final PGPKeyManager pgpKeyManager,
                                       final @Named("maven2") GavCalculator gavCalculator,
                                       final PGPConfiguration pgpConfiguration,
                                       @Named("${" + EXTENSION_ALLOWLIST_PROPERTY + ":-"
                                           + DEFAULT_EXTENSION_ALLOWLIST + "}") final String allowListedExtensionsCsv)
  {
    this.pgpKeyManager = pgpKeyManager;
    this.gavCalculator = gavCalculator;
    this.pgpConfiguration = pgpConfiguration;

    log.info("SignatureStagingRuleEvaluator loaded with following allowlist: {}", allowListedExtensionsCsv);

    // A blank value gives an empty set, so no file is skipped by suffix. Entries are trimmed:
    // ".sha1, .md5" becomes {".sha1", ".md5"}. An entry that trims to empty, as in "a, ,b",
    // matches every path.
    Set<String> allowListedExtensions = new HashSet<String>();
    if (!StringUtils.isBlank(allowListedExtensionsCsv)) {
      allowListedExtensions.addAll(Arrays.stream(allowListedExtensionsCsv.split(",")).map(String::trim)
          .collect(Collectors.toSet()));
    }
    // initialize the filter
    this.signatureRuleWalkerFilter = new SignatureRuleWalkerFilter(allowListedExtensions);
  }

  @Override
  protected WalkerFilter getWalkerFilter() {
    return signatureRuleWalkerFilter;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleEvaluationResult)
  {
    // A new processor is created per evaluation, bound to the repository and result being
    // evaluated.
    return new SignatureRuleWalkerProcessor(pgpKeyManager, repository, ruleEvaluationResult, pgpConfiguration);
  }

  /**
   * The {@link AbstractStagingRuleWalkerProcessor} implementation of this rule.
   */
  private class SignatureRuleWalkerProcessor
      extends AbstractStagingRuleWalkerProcessor
  {

    private PGPKeyManager pgpKeyManager;

    private PGPConfiguration pgpConfiguration;

    /**
     * Constructor.
     *
     * @param repository         the repository
     * @param ruleEvaluationResult the rule result where to put failures
     * @param pgpKeyManager        a PGP key manager
     */
    public SignatureRuleWalkerProcessor(final PGPKeyManager pgpKeyManager,
                                        final Repository repository,
                                        final RuleResult ruleEvaluationResult,
                                        final PGPConfiguration pgpConfiguration)
    {
      super(repository, ruleEvaluationResult);
      this.pgpKeyManager = pgpKeyManager;
      this.pgpConfiguration = pgpConfiguration;
    }

    @Override
    public void processFileItem(WalkerContext ctx, StorageFileItem item) throws Exception {
      final ResourceStoreRequest artifactRequest = new ResourceStoreRequest(item.getPath(), true);
      final PGPValidationResult result = pgpKeyManager.validateSignature(getRepository(), artifactRequest, false);
      if (!result.isSignatureValid()) {
        // The messages assume the signature lives at the artifact path plus ".asc".
        if (PGPValidationFailure.INVALID_SIGNATURE.equals(result.getCause())) {
          getRuleResult().addFailure(
              "Invalid Signature: '" + item.getPath() + ".asc' is not a valid signature for '" + item.getName() + "'.");
        }
        else if (PGPValidationFailure.MISSING_SIGNATURE.equals(result.getCause())) {
          getRuleResult().addFailure(
              "Missing Signature: '" + item.getPath() + ".asc' does not exist for '" + item.getName() + "'.");
        }
        else if (PGPValidationFailure.NO_PUBLIC_KEY.equals(result.getCause())) {
          // One failure is added per configured key server, embedding the result message as the
          // key id. If no servers are configured, one failure without a server is added.
          List<String> servers = pgpConfiguration.getKeyServerUrls();
          for (String server : servers) {
            getRuleResult().addFailure(
                "No public key: Key with id: (" + result.getMessage() + ") " +
                    "was not able to be located on <a href=\"" + server + "\">" + server + "</a>. Upload your public" +
                    " key and try the operation again."
            );
          }
          if (servers.isEmpty()) {
            getRuleResult().addFailure("No public key: Key with id: (" + result.getMessage() + ") was not able to be "
                + "located. Upload your public key and try the operation again.");
          }
        }
        else {
          // Any other cause gets a generic failure, and the detail is left to the logs.
          getRuleResult().addFailure(
              "Failed to validate the pgp signature of '" + item.getPath() + "', check the logs.");
        }
      }
    }

  }

  /**
   * Filters the walking process for this rule. We want to consider only file items and we want to skip
   * any file whose path ends with one of the allowlisted extensions.
   */
  private class SignatureRuleWalkerFilter
      implements WalkerFilter
  {

    private final Set<String> extensionAllowlist;

    public SignatureRuleWalkerFilter(final Set<String> extensionAllowlist) {
      this.extensionAllowlist = extensionAllowlist;
    }

    @Override
    public boolean shouldProcess(final WalkerContext ctx, final StorageItem item) {
      if (!(item instanceof StorageFileItem)) {
        return false;
      }
      final String path = item.getPath();
      // Matching is a plain suffix test on the full path, so "maven-metadata.xml" also matches
      // "/g/a/maven-metadata.xml".
      for (String extension : extensionAllowlist) {
        if (path.endsWith(extension)) {
          return false;
        }
      }
      // Site descriptors (classifier "site", or "site_<locale>") are skipped, e.g. "app-1.0-site.xml";
      // only the file name counts, so "/com/website/app/1.0/app-1.0.xml" is checked.
      if (item.getName().matches(".*-site(_.*)?\\.xml")) {
        return false;
      }
      // Only paths the maven2 GAV calculator resolves to coordinates need a signature. Everything
      // else is skipped.
      if (gavCalculator.pathToGav(path) != null) {
        return true;
      }

      // Exclude files like archetype-catalog.xml & maven-metadata.xml, java-docs
      return false;
    }

    @Override
    public boolean shouldProcessRecursively(final WalkerContext ctx, final StorageCollectionItem coll) {
      // Dot-folders such as "/.index" and "/.meta" are never descended into.
      return !coll.getPath().startsWith("/.");
    }

  }

}
