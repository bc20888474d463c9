/*
 * Stand-in for the host: the progress listener bound to the current thread. Each thread has its
 * own listener (made on first use); a task marks itself canceled with
 * getCurrentProgressListener().cancel() on its own thread, or, from another thread, through the
 * listener it handed out. A thread that runs one task after another binds a fresh listener (or
 * null, which drops the binding) with setCurrentProgressListener before each task.
 */
package org.sonatype.scheduling;

public final class TaskUtil
{
  private static final ThreadLocal<ProgressListener> CURRENT = ThreadLocal.withInitial(Listener::new);

  private TaskUtil() {
  }

  public static ProgressListener getCurrentProgressListener() {
    return CURRENT.get();
  }

  public static void setCurrentProgressListener(final ProgressListener listener) {
    if (listener == null) {
      CURRENT.remove();
    }
    else {
      CURRENT.set(listener);
    }
  }

  /**
   * Throws when the current thread is interrupted or its listener is canceled.
   */
  public static void checkInterruption() throws TaskInterruptedException {
    if (Thread.currentThread().isInterrupted()) {
      throw new TaskInterruptedException("Thread " + Thread.currentThread().getName() + " is interrupted");
    }
    if (CURRENT.get().isCanceled()) {
      throw new TaskInterruptedException("Task of thread " + Thread.currentThread().getName() + " is canceled");
    }
  }

  private static class Listener
      implements ProgressListener
  {
    private volatile boolean canceled;

    @Override
    public boolean isCanceled() {
      return canceled;
    }

    @Override
    public void cancel() {
      canceled = true;
    }
  }
}
