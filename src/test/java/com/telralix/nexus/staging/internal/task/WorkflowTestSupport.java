package com.telralix.nexus.staging.internal.task;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.DeployRequest;
import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.persist.StagingConfiguration;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.CStagingRule;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rest.RestDeployRequest;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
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
    lookup(EventBus.class).register(new Object()
    {
      @Subscribe
      public void on(final Object event) {
        events.add(event);
      }
    });
  }

  @BeforeEach
  void login() {
    final Subject subject = new Subject.Builder(SecurityUtils.getSecurityManager()).buildSubject();
    subject.login(new UsernamePasswordToken("deployment", "deployment123"));
    ThreadContext.bind(subject);
  }

  @AfterEach
  void logout() {
    ThreadContext.unbindSubject();
  }

  /**
   * A maven2 profile of the mode, from template default_hosted_release (default_group for GROUP)
   * and the target, closing into group public and releasing into releases, with a close rule set
   * of the given rule types.
   */
  protected static CProfile profile(final String name, final String mode, final String target, final String... rules) {
    final List<String> ruleSets = new ArrayList<>();
    if (rules.length > 0) {
      final CStagingRuleSet ruleSet = new CStagingRuleSet();
      ruleSet.setName(name + " rules");
      for (String type : rules) {
        final CStagingRule rule = new CStagingRule();
        rule.setName(type);
        rule.setType(type);
        rule.setEnabled(true);
        ruleSet.addRule(rule);
      }
      lookup(StagingConfiguration.class).createRuleSet(ruleSet);
      ruleSets.add(ruleSet.getId());
    }
    final CProfile profile = new CProfile();
    profile.setName(name);
    profile.setMode(mode);
    profile.setRepositoryTemplateId("GROUP".equals(mode) ? "default_group" : "default_hosted_release");
    profile.setRepositoryTargetId(target);
    profile.setRepositoryType("maven2");
    profile.setPromoteTargetRepository("releases");
    profile.setTargetGroups(new ArrayList<>(List.of("public")));
    profile.setCloseRuleSets(ruleSets);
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
   * The host's staging manager, except that startStaging, closeStaging(id, description) and
   * dropStagingRepositories run their tasks behind the licence check (and wait for them).
   */
  protected static StagingManager behindLicence() {
    final StagingManager real = lookup(StagingManager.class);
    return (StagingManager) Proxy.newProxyInstance(StagingManager.class.getClassLoader(), new Class<?>[]{StagingManager.class},
        (proxy, method, args) -> {
          if (method.getName().equals("startStaging")) {
            final RepositoryOpenTask task = lookup(NexusScheduler.class).createTaskInstance(RepositoryOpenTask.class)
                .setProfile((CProfile) args[0]).setDeployRequest((DeployRequest) args[1])
                .setDescription((String) args[2]).setExplicit(true);
            task.prepared();
            return task.call().getId();
          }
          final OperationTaskSupport<?> task;
          if (method.getName().equals("closeStaging") && args.length == 2 && args[0] instanceof String) {
            task = task(RepositoryCloseTask.class, (String) args[0]);
          }
          else if (method.getName().equals("dropStagingRepositories")) {
            task = task(RepositoryDropTask.class, ((List<?>) args[0]).toArray(new String[0]));
          }
          else {
            return method.invoke(real, args);
          }
          task.setDescription((String) args[1]);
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

  /**
   * The repository's activities: each event's name and properties, one per line.
   */
  protected static String activity(final String id) {
    return lookup(ActivityManager.class).list(id).stream().flatMap(a -> a.getEvents().stream())
        .map(e -> e.getName() + " " + e.getProperties().stream().map(p -> p.getName() + "=" + p.getValue())
            .collect(Collectors.joining(" ")))
        .collect(Collectors.joining("\n"));
  }

  /**
   * The mails written so far that mention the text.
   */
  protected static List<String> mails(final String text) throws Exception {
    final File[] files = new File(host.getWorkDirectory(), "mail").listFiles();
    final List<String> result = new ArrayList<>();
    for (File file : files == null ? new File[0] : files) {
      final String mail = Files.readString(file.toPath());
      if (mail.contains(text)) {
        result.add(mail);
      }
    }
    return result;
  }
}
