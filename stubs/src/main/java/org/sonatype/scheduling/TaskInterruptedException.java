/* Stand-in for the host: a running task was canceled or its thread interrupted. */
package org.sonatype.scheduling;

public class TaskInterruptedException
    extends RuntimeException
{
  public TaskInterruptedException(final String message) {
    super(message);
  }
}
