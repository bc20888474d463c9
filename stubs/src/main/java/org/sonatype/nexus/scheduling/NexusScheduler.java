/*
 * Stand-in for the host: the scheduler that runs tasks in the background.
 */
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface NexusScheduler
{
  <T> T createTaskInstance(Class<T> type);

  <T> Future<T> submit(String name, Callable<T> task);
}
