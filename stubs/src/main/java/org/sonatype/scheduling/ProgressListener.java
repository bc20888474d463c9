/* Stand-in for the host: the progress listener of a running task (see TaskUtil). */
package org.sonatype.scheduling;

public interface ProgressListener
{
  boolean isCanceled();

  /**
   * Asks the task to stop: isCanceled() answers true from now on.
   */
  void cancel();
}
