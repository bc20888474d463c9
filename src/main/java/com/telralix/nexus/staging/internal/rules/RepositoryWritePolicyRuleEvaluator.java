/*
 * Fails a staging rule for each file whose path already exists in a target repository with the
 * ALLOW_WRITE_ONCE write policy. The walker context must carry that repository under the key
 * "targetRepository"; when it is absent or has another policy, the base filter rejects every item
 * and collection, so nothing is reported. getWalkerFilter joins the base filter and any non-null
 * contributed filters in a ConjunctionWalkerFilter. The processor then looks up each file that
 * passes in the target repository's local storage.
 */
package com.telralix.nexus.staging.internal.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.maven.uid.IsMavenArtifactSignatureAttribute;
import org.sonatype.nexus.proxy.maven.uid.IsMavenChecksumAttribute;
import org.sonatype.nexus.proxy.maven.uid.IsMavenRepositoryMetadataAttribute;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.repository.RepositoryWritePolicy;
import org.sonatype.nexus.proxy.walker.ConjunctionWalkerFilter;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * RepositoryWritePolicy rule of type "RepositoryWritePolicy".
 */
@Named(RepositoryWritePolicyRuleEvaluator.TYPE)
@Singleton
public class RepositoryWritePolicyRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
  /**
   * Also the component name under which this evaluator is registered.
   */
  public static final String TYPE = "RepositoryWritePolicy";
  /**
   * Injected map of contributors; only its values are used, in the map's own iteration order.
   */
  private final Map<String, RepositoryWritePolicyRuleContributor> repositoryWritePolicyRuleContributors;
  /**
   * One shared instance; it reads all per-walk state from the WalkerContext.
   */
  private final RepositoryDeploymentPolicyBaseFilter baseFilter;

  /**
   * Constructor
   * 
   * @param repositoryWritePolicyRuleContributors
   */
  @Inject
  public RepositoryWritePolicyRuleEvaluator(
      final Map<String, RepositoryWritePolicyRuleContributor> repositoryWritePolicyRuleContributors)
  {
    // A null map fails construction with NullPointerException.
    this.repositoryWritePolicyRuleContributors = Preconditions.checkNotNull(repositoryWritePolicyRuleContributors);
    this.baseFilter = new RepositoryDeploymentPolicyBaseFilter();
  }

  @Override
  protected WalkerFilter getWalkerFilter(final Repository repository) {
    // The base filter goes first, so its checksum, signature, metadata and write-policy exclusions
    // always apply.
    final List<WalkerFilter> filters = Lists.newArrayList();
    filters.add(baseFilter);
    for (RepositoryWritePolicyRuleContributor contributor : repositoryWritePolicyRuleContributors.values()) {
      final WalkerFilter filter = contributor.filter(repository);
      // A null filter means the contributor adds nothing for this repository.
      if (filter != null) {
        filters.add(filter);
      }
    }

    // With no contributed filters the array holds only the base filter.
    return new ConjunctionWalkerFilter(filters.toArray(new WalkerFilter[filters.size()]));
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleEvaluationResult)
  {
    // A new processor per evaluation, bound to that evaluation's repository and result.
    return new RepositoryDeploymentPolicyRuleWalkerProcessor(repository, ruleEvaluationResult);
  }

  private class RepositoryDeploymentPolicyRuleWalkerProcessor
      extends AbstractStagingRuleWalkerProcessor
  {
    public RepositoryDeploymentPolicyRuleWalkerProcessor(final Repository repository, final RuleResult ruleResult) {
      super(repository, ruleResult);
    }

    @Override
    protected void processFileItem(WalkerContext ctx, StorageFileItem item) throws Exception {
      // The staged file's path is looked up unchanged in the target repository.
      final ResourceStoreRequest request = new ResourceStoreRequest(item.getPath());
      // The repository checked is the context's "targetRepository", not the walked repository
      // returned by getRepository().
      Repository repo = (Repository) ctx.getContext().get("targetRepository");

      // A LocalStorageException here leaves processFileItem, unlike in the filter, where it is
      // caught and treated as absent.
      boolean exists = repo.getLocalStorage().containsItem(repo, request);
      if (exists) {
        // For a target "releases" named "Releases" and path "/g/a/1.0/a-1.0.jar", this reads
        // "Repository ='releases:Releases' does not allow updating artifact='/g/a/1.0/a-1.0.jar'".
        getRuleResult().addFailure("Artifact updating: Repository ='" + repo.getId() + ":" + repo.getName()
            + "' does not allow updating artifact='" + item.getPath() + "'");
      }
    }
  }

  /**
   * A WalkerFilter implementation (call it level 0).
   */
  private class RepositoryDeploymentPolicyBaseFilter
      implements WalkerFilter
  {
    /**
     * Cheap attribute checks run before the write-policy lookup and the storage access.
     */
    @Override
    public boolean shouldProcess(WalkerContext ctx, StorageItem item) {
      // don't process checksum files
      if (item.getRepositoryItemUid().getBooleanAttributeValue(IsMavenChecksumAttribute.class)) {
        return false;
      }

      // don't process gpg signature files
      if (item.getRepositoryItemUid().getBooleanAttributeValue(IsMavenArtifactSignatureAttribute.class)) {
        return false;
      }

      // don't process maven-metadata.xml files
      if (item.getRepositoryItemUid().getBooleanAttributeValue(IsMavenRepositoryMetadataAttribute.class)) {
        return false;
      }

      // don't process generated content
      if (item instanceof StorageFileItem && ((StorageFileItem) item).isContentGenerated()) {
        return false;
      }

      // check repository write policy: ALLOW_WRITE_ONCE
      Repository repo = (Repository) ctx.getContext().get("targetRepository");
      // A missing context value or any policy other than ALLOW_WRITE_ONCE excludes the item.
      if (repo == null || !RepositoryWritePolicy.ALLOW_WRITE_ONCE.equals(repo.getWritePolicy())) {
        return false;
      }
      // don't process if the file does not exists
      if (item instanceof StorageFileItem) {
        ResourceStoreRequest request = new ResourceStoreRequest(item.getPath());
        try {
          // A file passes only if the target already holds the same path.
          return repo.getLocalStorage().containsItem(repo, request);
        }
        catch (LocalStorageException e) {
          // Storage errors are logged at debug and the file is excluded.
          log.debug("FileItem doesn't exists: " + item.getPath(), e);
          return false;
        }
      }

      // Non-file items pass once the write policy holds.
      return true;
    }

    @Override
    public boolean shouldProcessRecursively(WalkerContext ctx, StorageCollectionItem coll) {
      // Any path beginning with "/." is skipped, such as "/.index" or "/.meta", so hidden
      // top-level folders are never descended.
      if (coll.getPath().startsWith("/.")) {// ignore .index, .meta folders
        return false;
      }

      // check repository write policy: ALLOW_WRITE_ONCE
      Repository repo = (Repository) ctx.getContext().get("targetRepository");
      // The same policy test here stops descent entirely for other policies.
      if (repo == null || !RepositoryWritePolicy.ALLOW_WRITE_ONCE.equals(repo.getWritePolicy())) {
        return false;
      }

      return true;
    }
  }
}
