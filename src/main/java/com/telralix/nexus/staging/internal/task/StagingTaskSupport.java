/*
 * Base for staging tasks that must run in a fixed order: the injector calls initStagingComponents,
 * a caller may set the client info, prepare() checks what the task needs and ends with prepared(),
 * and only then will call() hand over to the superclass. Subclasses reach the injected services
 * through the protected getters, and call ensureNotCanceled() at points where they can stop.
 * Calling disableCancel() makes later cancel() calls refuse. Cancellation is a pair of volatile
 * flags, so cancel() may be called from a thread other than the one running the task.
 */
package com.telralix.nexus.staging.internal.task;

import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.internal.StagingFeature;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.FeatureValidator;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Support for staging tasks: prepared on the caller's thread, then called (often in the background),
 * as the client that asked for them, while the plug-in's licence is valid. A task may be canceled
 * until it disables cancellation.
 */
public abstract class StagingTaskSupport<T>
    extends TaskSupport<T>
{
  private FeatureValidator featureValidator;

  private Feature feature;

  private StagingManager stagingManager;

  private StagingConfiguration stagingConfiguration;

  private NexusConfiguration nexusConfiguration;

  private EventBus eventBus;

  private ClientInfo clientInfo;

  /**
   * Set only by prepared(); call() refuses to run while it is false.
   */
  private boolean prepared;

  /**
   * Volatile so that a value written by cancel() on one thread is seen by ensureNotCanceled() on
   * the thread running the task.
   */
  private volatile boolean canceled;

  /**
   * Starts true; disableCancel() sets it to false, and nothing shown sets it back.
   */
  private volatile boolean cancelable = true;

  @Inject
  public void initStagingComponents(final FeatureValidator featureValidator,
                                    final @Named(StagingFeature.ID) Feature feature,
                                    final StagingManager stagingManager,
                                    final StagingConfiguration stagingConfiguration,
                                    final NexusConfiguration nexusConfiguration,
                                    final EventBus eventBus)
  {
    // Each dependency is null-checked here, so a missing one fails at injection instead of later
    // inside a running task.
    this.featureValidator = checkNotNull(featureValidator);
    this.feature = checkNotNull(feature);
    this.stagingManager = checkNotNull(stagingManager);
    this.stagingConfiguration = checkNotNull(stagingConfiguration);
    this.nexusConfiguration = checkNotNull(nexusConfiguration);
    this.eventBus = checkNotNull(eventBus);
  }

  /**
   * Checks what the task needs before it is called; ends with {@link #prepared()}.
   */
  public abstract void prepare() throws Exception;

  /**
   * Subclasses call this at the end of prepare(); without it call() throws IllegalStateException.
   */
  protected void prepared() {
    prepared = true;
  }

  public abstract String getTaskDescription();

  @Override
  public T call() throws Exception {
    // The message uses toString(), which calls getTaskDescription(), so a subclass's description
    // must work even when prepare() has not completed.
    checkState(prepared, "Task not prepared: %s", this);
    return super.call();
  }

  /**
   * Delegates to the injected validator and lets its LicensingException propagate;
   * initStagingComponents must have run first, or featureValidator is still null.
   */
  protected void ensureLicenseValid() throws LicensingException {
    featureValidator.validate(feature);
  }

  /**
   * Asks the task to stop at its next check; false once it may no longer be canceled.
   */
  public boolean cancel() {
    // cancel() writes the current cancelable value into canceled and returns that same value. For
    // example, on a fresh task cancelable is true, so canceled becomes true and the method returns
    // true; the next ensureNotCanceled() then throws.
    canceled = cancelable;
    return cancelable;
  }

  /**
   * Does nothing unless cancel() has taken effect; otherwise it throws the unchecked
   * CancellationException, which ends call() unless the subclass catches it.
   */
  protected void ensureNotCanceled() {
    if (canceled) {
      throw new CancellationException("Staging background task canceled");
    }
  }

  protected void disableCancel() {
    cancelable = false;
  }

  /**
   * Stored as given, null included; getClientInfo() returns the same reference.
   */
  public void setClientInfo(final ClientInfo clientInfo) {
    this.clientInfo = clientInfo;
  }

  protected ClientInfo getClientInfo() {
    return clientInfo;
  }

  protected StagingManager getStagingManager() {
    return stagingManager;
  }

  protected StagingConfiguration getStagingConfiguration() {
    return stagingConfiguration;
  }

  protected NexusConfiguration getNexusConfiguration() {
    return nexusConfiguration;
  }

  protected EventBus getEventBus() {
    return eventBus;
  }

  @Override
  public String toString() {
    // Used in the message of the prepared check in call().
    return getClass().getSimpleName() + "{" + getTaskDescription() + "}";
  }
}
