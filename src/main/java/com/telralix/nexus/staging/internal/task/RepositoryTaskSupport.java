/*
 * Shared base for staging tasks that work on repositories. The collaborators are set together by
 * the single injected initComponents call, and each getter throws NullPointerException if that
 * call has not happened. Helpers write a staging record's state and list a repository's artifacts
 * by walking it from its root. listRepositoryItems and listItems chain to turn a repository into
 * its storage items.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.StagingRepositoryIDBuilder;
import com.telralix.nexus.staging.StagingRepositoryManager;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.StagingPermissionsHelper;
import com.telralix.nexus.staging.internal.StagingRulesHelper;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.email.StagingEmailer;
import com.telralix.nexus.staging.internal.task.walker.FlatArtifactListRepositoryWalkerProcessor;
import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultStoreWalkerFilter;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Support for tasks that operate on repositories.
 */
public abstract class RepositoryTaskSupport<T>
    extends StagingTaskSupport<T>
{
    private StagingRepositoryManager stagingRepositoryManager;

    private StagingRepositoryIDBuilder idBuilder;

    private StagingPermissionsHelper permissionsHelper;

    private StagingRulesHelper rulesHelper;

    private StagingEmailer emailer;

    private ActivityManager activityManager;

    private RepositoryRegistry repositoryRegistry;

    private Walker walker;

    /**
     * All eight arguments must be non-null; a null one fails with NullPointerException before
     * later fields are assigned.
     */
    @Inject
    public void initComponents(final StagingRepositoryManager stagingRepositoryManager,
                               final StagingRepositoryIDBuilder idBuilder,
                               final StagingPermissionsHelper permissionsHelper,
                               final StagingRulesHelper rulesHelper,
                               final StagingEmailer emailer,
                               final ActivityManager activityManager,
                               final RepositoryRegistry repositoryRegistry,
                               final Walker walker)
    {
        this.stagingRepositoryManager = checkNotNull(stagingRepositoryManager);
        this.idBuilder = checkNotNull(idBuilder);
        this.permissionsHelper = checkNotNull(permissionsHelper);
        this.rulesHelper = checkNotNull(rulesHelper);
        this.emailer = checkNotNull(emailer);
        this.activityManager = checkNotNull(activityManager);
        this.repositoryRegistry = checkNotNull(repositoryRegistry);
        this.walker = checkNotNull(walker);
    }

    protected StagingRepositoryManager getStagingRepositoryManager() {
        return checkNotNull(stagingRepositoryManager);
    }

    protected StagingRepositoryIDBuilder getIdBuilder() {
        return checkNotNull(idBuilder);
    }

    protected StagingPermissionsHelper getPermissionsHelper() {
        return checkNotNull(permissionsHelper);
    }

    protected StagingRulesHelper getRulesHelper() {
        return checkNotNull(rulesHelper);
    }

    protected StagingEmailer getEmailer() {
        return checkNotNull(emailer);
    }

    protected ActivityManager getActivityManager() {
        return checkNotNull(activityManager);
    }

    protected RepositoryRegistry getRepositoryRegistry() {
        return checkNotNull(repositoryRegistry);
    }

    protected Walker getWalker() {
        return checkNotNull(walker);
    }

  /**
   * Set the repository staging state.
   */
  protected void repositoryState(final CStageRepository repository, final RepositoryState state) {
    // The state is stored as the enum's toString text on the record; saving the record is left to
    // the caller.
    repository.setState(state.toString());
  }

  /**
   * Collect items in the repository.
   */
  protected List<StagingArtifactItem> listRepositoryItems(final Repository repository, final WalkerFilter filter) {
    // Each call builds a fresh context and processor, so results never mix between calls.
    WalkerContext context = new DefaultWalkerContext(repository, new ResourceStoreRequest("/"), filter);
    FlatArtifactListRepositoryWalkerProcessor processor = new FlatArtifactListRepositoryWalkerProcessor();
    context.getProcessors().add(processor);
    // Reads the field directly instead of getWalker, so a task without injected components fails
    // here with a plain NullPointerException.
    walker.walk(context);
    return processor.getArtifacts();
  }

  /**
   * Collect items in the repository.
   */
  protected List<StagingArtifactItem> listRepositoryItems(final Repository repository) {
    // default store filter
    return listRepositoryItems(repository, new DefaultStoreWalkerFilter());
  }

  /**
   * Transform items into their item instances.
   */
  protected List<StorageItem> listItems(final List<StagingArtifactItem> items) {
    // Lists.transform returns a lazy view: each read calls apply on the source element, later
    // changes to items show through, and null entries read as null.
    return Lists.transform(items, new Function<StagingArtifactItem, StorageItem>()
    {
        @Override
        @Nullable
        public StorageItem apply(@Nullable final StagingArtifactItem input) {
            if (input != null) {
                return input.getItem();
            }
            return null;
        }
    });
  }
}
