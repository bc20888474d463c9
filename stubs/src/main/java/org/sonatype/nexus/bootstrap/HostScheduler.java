/*
 * Stand-in for the host: the scheduler. Tasks are created by the injector and run one after the
 * other on a background thread, as the user who submitted them.
 */
package org.sonatype.nexus.bootstrap;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.inject.Injector;
import org.apache.shiro.SecurityUtils;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.scheduling.NexusScheduler;

@Named
@Singleton
public class HostScheduler
    implements NexusScheduler
{
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "host-scheduler");
    thread.setDaemon(true);
    return thread;
  });

  private final Injector injector;

  @Inject
  public HostScheduler(final Injector injector) {
    this.injector = injector;
  }

  @Override
  public <T> T createTaskInstance(final Class<T> type) {
    return injector.getInstance(type);
  }

  @Override
  public <T> Future<T> submit(final String name, final Callable<T> task) {
    LoggerFactory.getLogger(HostScheduler.class).info("Task submitted: {}", name);
    return executor.submit(SecurityUtils.getSubject().associateWith(task));
  }
}
