/*
 * A capability condition that is true while a given staging profile exists. Its satisfied state is
 * first computed by asking the staging manager to read the profile. Event-bus handlers then keep
 * it current, flipping it when a profile with the same id is added or removed. The profile id is
 * supplied lazily through ProfileId. Any failure to resolve the id or read the profile counts as
 * absent or non-matching rather than propagating.
 */
package com.telralix.nexus.staging.support.capability;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.events.StagingProfileAddedEvent;
import com.telralix.nexus.staging.events.StagingProfileRemovedEvent;
import com.telralix.nexus.staging.persist.model.CProfile;

import javax.inject.Provider;

import org.sonatype.nexus.plugins.capabilities.Evaluable;
import org.sonatype.nexus.plugins.capabilities.internal.condition.EvaluableCondition;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Condition for existence of a staging profile.
 * 
 */
public class ProfileExistsCondition
    extends EvaluableCondition
{
  private static final Messages messages = I18N.create(Messages.class);

  private final StagingConditions.ProfileId profileId;

  public ProfileExistsCondition(final EventBus eventBus,
                                final Provider<StagingManager> stagingManagerProvider,
                                final StagingConditions.ProfileId profileId)
  {
    super(eventBus, new Evaluable()
    {
      @Override
      public boolean isSatisfied() {
        try {
          // Resolves the manager and the id on each call, so both may become available after
          // construction; a thrown exception or a null profile yields false.
          final CProfile cProfile = stagingManagerProvider.get().readProfile(profileId.get());
          if (cProfile != null) {
            return true;
          }
        }
        catch (Exception e) {
          // profile could not be read, treated as not existing
        }
        return false;
      }

      @Override
      public String explainSatisfied() {
        try {
          return messages.satisfied(profileId.get());
        }
        catch (Exception e) {
          // A failing id lookup still yields a message, with placeholder text in place of the id.
          return messages.satisfied("(could not be evaluated)");
        }
      }

      @Override
      public String explainUnsatisfied() {
        try {
          return messages.unsatisifed(profileId.get());
        }
        catch (Exception e) {
          return messages.unsatisifed("(could not be evaluated)");
        }
      }

      @Override
      public String toString() {
        return explainSatisfied();
      }
    });
    // The anonymous evaluable captured the constructor argument directly, so this check only
    // guards the field used by sameProfileAs.
    this.profileId = checkNotNull(profileId);
  }

  @AllowConcurrentEvents
  @Subscribe
  public void handle(final StagingProfileAddedEvent evt) {
    // Events for other profiles are ignored; a match sets the state without re-reading the
    // profile.
    if (sameProfileAs(evt.getProfile().getId())) {
      setSatisfied(true);
    }
  }

  @AllowConcurrentEvents
  @Subscribe
  public void handle(final StagingProfileRemovedEvent evt) {
    if (sameProfileAs(evt.getProfile().getId())) {
      setSatisfied(false);
    }
  }

  protected boolean sameProfileAs(final String anotherProfileId) {
    try {
      final String thisProfileId = profileId.get();
      // Example: with id p1, an event for p1 matches and one for p2 does not; a null id never
      // matches.
      if (thisProfileId != null && thisProfileId.equals(anotherProfileId)) {
        return true;
      }
    }
    catch (Exception e) {
      // profile id could not be resolved, treated as not matching
    }
    return false;
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Staging profile '%s' exists")
    String satisfied(String profileId);

    @DefaultMessage("Staging profile '%s' does not exist")
    String unsatisifed(String profileId);
  }
}
