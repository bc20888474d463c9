package com.telralix.nexus.staging.internal.task;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.DeployRequest;
import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.rest.RestDeployRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.sonatype.nexus.auth.ClientInfoProvider;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.access.Action;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.scheduling.NexusScheduler;
import org.sonatype.sisu.goodies.eventbus.EventBus;

/**
 * The workflow's jobs as the host runs them, as the user "deployment", starting behind the licence
 * check: a profile, a staging repository opened and deployed to, operation tasks prepared as
 * prepare() does after its check and executed on the scheduler's background thread.
 */
public abstract class WorkflowTestSupport
    extends HostTestSupport
{
  protected static final List<Object> events = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void listen() {
    events.clear();
    lookup(EventBus.class).register(new Object()
    {
      @Subscribe
      public void on(final Object event) {
        events.add(event);
      }
    });
  }

  @BeforeEach
  void deployment() {
    login("deployment");
  }

  /**
   * A stored profile (see newProfile) closing into group public, with a close rule set of the given
   * rule types.
   */
  protected static CProfile profile(final String name, final String mode, final String target, final String... rules) {
    final CProfile profile = newProfile(name, mode, target, "public");
    if (rules.length > 0) {
      profile.getCloseRuleSets().add(ruleSet(name + " rules", rules).getId());
    }
    try {
      lookup(StagingConfiguration.class).createProfile(profile);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return profile;
  }

  protected static DeployRequest request(final String path, final AcceptMode mode, final String userId, final String ip) {
    return new RestDeployRequest(path, "maven2", Action.create, mode, Map.of("userId", userId, "ip", ip, "userAgent", "junit"), null);
  }

  /**
   * Opens a staging repository of the profile for the client, as startStaging does after the
   * licence check.
   */
  protected static CStageRepository open(final CProfile profile, final String userId, final String ip) throws Exception {
    final RepositoryOpenTask task = lookup(NexusScheduler.class).createTaskInstance(RepositoryOpenTask.class)
        .setProfile(profile).setDeployRequest(request("/org/example/a/1/a-1.jar", AcceptMode.DEPLOY, userId, ip))
        .setDescription("Opened by test.").setExplicit(false);
    task.prepared();
    return task.call();
  }

  /**
   * Stores a jar and its pom /org/example/{artifactId}/1.0/{artifactId}-1.0.{jar,pom} into the
   * repository, with their checksum files if asked; returns the jar's path.
   */
  protected static String deploy(final String repositoryId, final String artifactId, final boolean checksums) throws Exception {
    final MavenRepository repository = repository(repositoryId).adaptToFacet(MavenRepository.class);
    final String base = "/org/example/" + artifactId + "/1.0/" + artifactId + "-1.0";
    final String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>org.example</groupId><artifactId>"
        + artifactId + "</artifactId><version>1.0</version></project>";
    for (String[] item : new String[][]{{base + ".jar", "jar of " + artifactId}, {base + ".pom", pom}}) {
      final ResourceStoreRequest request = new ResourceStoreRequest(item[0]);
      final ByteArrayInputStream content = new ByteArrayInputStream(item[1].getBytes(StandardCharsets.UTF_8));
      if (checksums) {
        repository.storeItemWithChecksums(request, content, null);
      }
      else {
        repository.storeItem(request, content, null);
      }
    }
    return base + ".jar";
  }

  protected static <T extends OperationTaskSupport<?>> T task(final Class<T> type, final String... repositoryIds) {
    final T task = lookup(NexusScheduler.class).createTaskInstance(type);
    task.setRepositoryIds(Arrays.asList(repositoryIds));
    task.setDescription("By test: " + type.getSimpleName());
    return task;
  }

  /**
   * What prepare() does after its licence check.
   */
  protected static <T extends OperationTaskSupport<?>> T prepare(final T task) throws Exception {
    task.discoverOperations();
    for (OperationTaskSupport.OperationSupport operation : task.operations) {
      operation.transitioning(true);
    }
    task.prepared();
    task.setClientInfo(lookup(ClientInfoProvider.class).getCurrentThreadClientInfo());
    return task;
  }

  /**
   * Prepares the task and runs what its call() runs after the licence check on the scheduler's
   * background thread, as the current user; waits for it and rethrows its failure.
   */
  protected static <T extends OperationTaskSupport<?>> T run(final T task) throws Exception {
    prepare(task);
    final NexusScheduler scheduler = lookup(NexusScheduler.class);
    final StagingBackgroundTask backgrounder = scheduler.createTaskInstance(StagingBackgroundTask.class);
    backgrounder.setCallable(() -> {
      task.executeOperations();
      return null;
    });
    try {
      scheduler.submit(task.getTaskDescription(), backgrounder).get(60, TimeUnit.SECONDS);
    }
    catch (ExecutionException e) {
      throw (Exception) e.getCause();
    }
    return task;
  }

  /**
   * The host's staging manager, except that its steps (start, close, release by profile, drop) run
   * their tasks behind the licence check, and wait for them.
   */
  protected static StagingManager behindLicence() {
    final StagingManager real = lookup(StagingManager.class);
    return (StagingManager) Proxy.newProxyInstance(StagingManager.class.getClassLoader(), new Class<?>[]{StagingManager.class},
        (proxy, method, args) -> {
          final String name = method.getName();
          if (name.equals("startStaging")) {
            final RepositoryOpenTask task = lookup(NexusScheduler.class).createTaskInstance(RepositoryOpenTask.class)
                .setProfile((CProfile) args[0]).setDeployRequest((DeployRequest) args[1])
                .setDescription((String) args[2]).setExplicit(true);
            task.prepared();
            return task.call().getId();
          }
          // the repository id and the description follow the profile where one is given
          int at = args != null && args[0] instanceof CProfile ? 1 : 0;
          final OperationTaskSupport<?> task;
          if (name.equals("closeStaging") && args[at] instanceof String) {
            task = task(RepositoryCloseTask.class, (String) args[at]);
          }
          else if (name.equals("promoteStagingRepository")) {
            task = task(RepositoryReleaseTask.class, (String) args[1]).setTargetRepositoryId((String) args[2]);
            at++;
          }
          else if (name.equals("dropStagingRepository") && at == 1) {
            task = task(RepositoryDropTask.class, (String) args[1]);
            ((RepositoryDropTask) task).setNotify((Boolean) args[4]);
          }
          else if (name.equals("dropStagingRepositories")) {
            task = task(RepositoryDropTask.class, ((List<?>) args[0]).toArray(new String[0]));
          }
          else {
            return method.invoke(real, args);
          }
          task.setDescription((String) args[at + 1]);
          run(task);
          return null;
        });
  }

  protected static Repository repository(final String id) throws Exception {
    return lookup(RepositoryRegistry.class).getRepository(id);
  }

  protected static String state(final String id) throws Exception {
    return lookup(StagingManager.class).getStageRepositoryById(id).getState();
  }
}
