package com.telralix.nexus.staging.internal.task;

import java.util.concurrent.Callable;

import static com.google.common.base.Preconditions.checkState;

/**
 * The host task that runs a prepared staging task in the background.
 */
public class StagingBackgroundTask
    implements Callable<Object>
{
  private Callable<?> callable;

  public void setCallable(final Callable<?> callable) {
    this.callable = callable;
  }

  @Override
  public Object call() throws Exception {
    checkState(callable != null, "Missing: callable");
    return callable.call();
  }
}
