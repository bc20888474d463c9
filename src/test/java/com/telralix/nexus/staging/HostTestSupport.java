package com.telralix.nexus.staging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStagingRule;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.Launcher;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.HostedRepository;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Boots the host with the plug-in once per test class, as the start does: a temporary work folder
 * and a free port.
 */
public abstract class HostTestSupport
{
  @TempDir
  static Path work;

  protected static Launcher host;

  @BeforeAll
  static void startHost() throws Exception {
    host = Launcher.start(new File(work.toFile(), "host"), 0);
  }

  @AfterAll
  static void stopHost() {
    host.stop();
  }

  protected static <T> T lookup(final Class<T> type) {
    return host.lookup(type);
  }

  /**
   * Logs the user (password: the name and "123") in as the test thread's subject, of the host
   * started last.
   */
  protected static void login(final String user) {
    final Subject subject = new Subject.Builder(SecurityUtils.getSecurityManager()).buildSubject();
    subject.login(new UsernamePasswordToken(user, user + "123"));
    ThreadContext.bind(subject);
  }

  /**
   * No subject stays on the test thread: each host has a security manager of its own.
   */
  @AfterEach
  protected void logout() {
    ThreadContext.unbindSubject();
  }

  /**
   * A maven2 profile of the mode, from template default_hosted_release (default_group for GROUP),
   * for the repository target, releasing into releases, closing into the groups; not stored.
   */
  protected static CProfile newProfile(final String name, final String mode, final String target,
                                      final String... groups)
  {
    final CProfile profile = new CProfile();
    profile.setName(name);
    profile.setMode(mode);
    profile.setRepositoryTemplateId("GROUP".equals(mode) ? "default_group" : "default_hosted_release");
    profile.setRepositoryTargetId(target);
    profile.setRepositoryType("maven2");
    profile.setPromoteTargetRepository("releases");
    profile.setTargetGroups(new ArrayList<>(List.of(groups)));
    return profile;
  }

  /**
   * A stored rule set of enabled rules of the given types ("-type" for a disabled one).
   */
  protected static CStagingRuleSet ruleSet(final String name, final String... types) {
    final CStagingRuleSet ruleSet = new CStagingRuleSet();
    ruleSet.setName(name);
    for (String type : types) {
      final CStagingRule rule = new CStagingRule();
      rule.setType(type.replaceFirst("^-", ""));
      rule.setName(rule.getType());
      rule.setEnabled(!type.startsWith("-"));
      ruleSet.addRule(rule);
    }
    return lookup(StagingRuleSetManager.class).createRuleSet(ruleSet);
  }

  /**
   * A hosted maven2 repository (write allowed) registered in the host and saved in its repository list.
   */
  protected static Repository hosted(final Launcher on, final String id) throws Exception {
    final CRepository config = new CRepository();
    config.setId(id);
    config.setName(id);
    config.setProviderRole(HostedRepository.class.getName());
    config.setContentClass("maven2");
    final Repository repository = on.lookup(NexusConfiguration.class).createRepository(config);
    on.lookup(NexusConfiguration.class).saveConfiguration();
    return repository;
  }

  protected static void store(final Repository repository, final String path, final byte[] content) throws Exception {
    repository.storeItem(new ResourceStoreRequest(path), new ByteArrayInputStream(content), null);
  }

  protected static String stagingXml(final Launcher on) throws Exception {
    return Files.readString(on.getWorkDirectory().toPath().resolve("conf/staging.xml"));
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
