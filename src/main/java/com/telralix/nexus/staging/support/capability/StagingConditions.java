/*
 * Singleton factory for staging-related capability conditions. It holds the event bus and a
 * StagingManager provider and hands both to each new condition, so the manager is only obtained
 * when a condition is evaluated.
 */
package com.telralix.nexus.staging.support.capability;

import com.telralix.nexus.staging.StagingManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Staging feature available conditions.
 * 
 */
@Named
@Singleton
public class StagingConditions
{
  private final EventBus eventBus;

  private final Provider<StagingManager> stagingManagerProvider;

  @Inject
  public StagingConditions(final EventBus eventBus, final Provider<StagingManager> stagingManagerProvider) {
    this.eventBus = checkNotNull(eventBus);
    this.stagingManagerProvider = checkNotNull(stagingManagerProvider);
  }

  public Condition profileExists(final ProfileId profileId) {
    return new ProfileExistsCondition(eventBus, stagingManagerProvider, profileId);
  }

  public interface ProfileId
  {
    /**
     * Called on every evaluation and event check, so it may return a different id over time;
     * failures are absorbed by the condition.
     */
    String get();
  }
}
