/*
 * Tests the staging configuration that the host reads from conf/staging.xml when it starts. It
 * covers writing a current-version file into an empty work folder and upgrading older files. It
 * also covers refusing unreadable files while leaving them untouched, keeping profile and
 * repository changes across restarts, and rejecting invalid profile edits without changing the
 * file. Tests that restart a host give it its own folder under a temporary directory;
 * invalidProfilesAreRefused uses the shared host from HostTestSupport instead.
 */
package com.telralix.nexus.staging.internal.persist;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.CStagingRule;
import com.telralix.nexus.staging.persist.model.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.bootstrap.Launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The staging configuration as the host boots it from its work folder's conf/staging.xml.
 */
class StagingConfigurationTest
    extends HostTestSupport
{
  /**
   * JUnit supplies this directory, and each test's hosts get their own subfolder in it.
   */
  @TempDir
  Path folders;

  /**
   * Starts a host on a new work folder, with the given staging.xml (none if null).
   */
  private Launcher start(final String name, final byte[] stagingXml) throws Exception {
    final File work = new File(folders.toFile(), name);
    // With null, no conf folder is created, so the host starts with no staging.xml at all.
    if (stagingXml != null) {
      Files.createDirectories(work.toPath().resolve("conf"));
      Files.write(staging(work).toPath(), stagingXml);
    }
    return Launcher.start(work, 0);
  }

  private static File staging(final File work) {
    return new File(work, "conf/staging.xml");
  }

  private static byte[] resource(final String name) throws Exception {
    try (InputStream in = StagingConfigurationTest.class.getResourceAsStream("/staging/" + name)) {
      return in.readAllBytes();
    }
  }

  private static Configuration snapshot(final StagingConfiguration config) {
    // The function gets the live configuration through browse, and the returned clone is what the
    // assertions read.
    return config.browse(configuration -> configuration.clone());
  }

  @Test
  void emptyWorkFolderGetsCurrentFileReadOnNextStart() throws Exception {
    Launcher host = start("empty", null);
    try {
      // Looking up the component is enough to make it write staging.xml, as the checks after
      // stopping show.
      host.lookup(StagingConfiguration.class);
    }
    finally {
      host.stop();
    }
    final File file = staging(host.getWorkDirectory());
    final String written = stagingXml(host);
    assertTrue(written.contains("<version>2.8.0</version>"), written);
    // The modification time is kept so the test can later prove that the next start does not
    // rewrite the file.
    final long modified = file.lastModified();

    host = Launcher.start(host.getWorkDirectory(), 0);
    try {
      final StagingConfiguration config = host.lookup(StagingConfiguration.class);
      assertEquals("2.8.0", snapshot(config).getVersion());
      assertTrue(config.listProfiles().isEmpty());
      // A current-version file is read as it is: both its content and its timestamp stay the same.
      assertEquals(written, stagingXml(host));
      assertEquals(modified, file.lastModified());
    }
    finally {
      host.stop();
    }
  }

  /**
   * Each version has a matching resource, staging-<version>.xml, under /staging.
   */
  @ParameterizedTest
  @ValueSource(strings = {"1.0.7", "1.0.8", "1.1.0", "1.1.1"})
  void olderFilesAreUpgradedOnStart(final String version) throws Exception {
    // the host's repositories exist before the staging configuration is read at start (by the REST resources)
    Launcher host = start(version, null);
    for (String id : new String[]{"p1-1000", "p1-1001", "p1-1002", "g1-1000"}) {
      hosted(host, id);
    }
    // The host is stopped before the old file is written, so the next start is the one that reads
    // and upgrades it.
    host.stop();
    Files.write(staging(host.getWorkDirectory()).toPath(), resource("staging-" + version + ".xml"));
    host = Launcher.start(host.getWorkDirectory(), 0);
    try {
      final Configuration config = snapshot(host.lookup(StagingConfiguration.class));

      assertEquals("2.8.0", config.getVersion());
      assertTrue(stagingXml(host).contains("<version>2.8.0</version>"));
      // Only the 1.0.7 file yields global auto staging, and p1's autoStagingDisabled is always the
      // opposite of it.
      final boolean autoStaging = "1.0.7".equals(version);
      assertEquals(autoStaging, config.isAutoStagingEnabled());
      // The profile order lists g1 first while the profile list has p1 first, so order and list
      // are kept separately.
      assertEquals(Arrays.asList("g1", "p1"), config.getProfileOrder());

      final CProfile p1 = config.getProfiles().get(0);
      final CProfile g1 = config.getProfiles().get(1);
      assertEquals("p1", p1.getId());
      assertEquals("Deploy", p1.getName());
      assertEquals("GROUP", g1.getMode());
      assertEquals(Arrays.asList("public"), p1.getTargetGroups());
      assertEquals("userId=deployment", p1.getConditions().get(0).getType() + "=" + p1.getConditions().get(0).getValue());
      assertEquals(Arrays.asList("rs1"), p1.getCloseRuleSets());
      assertFalse(p1.isFinishNotifyCreator());
      assertTrue(g1.isFinishNotifyCreator());
      assertEquals(!autoStaging, p1.isAutoStagingDisabled());
      // The 1.1.1 file upgrades to a sequence of 1002, and the other versions to 999.
      assertEquals("1.1.1".equals(version) ? 1002 : 999, p1.getRepositoryIdSequence());

      final CStagingRule rule = config.getRuleSets().get(0).getRules().get(0);
      assertEquals("Sources sources-staging true k=v", rule.getName() + " " + rule.getType() + " " + rule.isEnabled() + " "
          + rule.getProperties().get(0).getKey() + "=" + rule.getProperties().get(0).getValue());

      // the states of 1.0.8's lists: staging -> open, staged -> closed (group for a group profile),
      // grouped -> promoted; gone-1 is not a host repository and is dropped
      final List<String> repositories = new ArrayList<>();
      for (CStageRepository repository : config.getRepositories()) {
        repositories.add(repository.getId() + " " + repository.getProfileId() + " " + repository.getState());
      }
      assertEquals(Arrays.asList("p1-1000 p1 open", "p1-1001 p1 closed", "p1-1002 p1 promoted", "g1-1000 g1 group"),
          repositories);
      final CStageRepository open = config.getRepositories().get(0);
      final CStageRepository closed = config.getRepositories().get(1);
      assertEquals("ip=127.0.0.1", open.getUserConditions().get(0).getType() + "=" + open.getUserConditions().get(0).getValue());
      // The dates are kept to the millisecond (2000 and 3000), and a repository without a created
      // date stays null.
      assertEquals(new Date(2000), closed.getCreated());
      assertEquals(new Date(3000), closed.getUpdated());
      assertNull(config.getRepositories().get(2).getCreated());
    }
    finally {
      host.stop();
    }
  }

  @Test
  void unreadableFileIsRefusedAndKept() throws Exception {
    // A refused file is reported through DefaultStagingConfiguration's logger rather than by the
    // lookup throwing, so the test captures log records.
    final List<LogRecord> records = new ArrayList<>();
    final Logger logger = Logger.getLogger(DefaultStagingConfiguration.class.getName());
    final Handler handler = new Handler()
    {
      @Override
      public void publish(final LogRecord record) {
        records.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    // The handler is removed in finally so that it does not keep collecting records after this
    // test.
    logger.addHandler(handler);
    try {
      // not XML; and a version no upgrade starts from
      for (String content : new String[]{"staging", "<stagingConfiguration><version>1.0.6</version></stagingConfiguration>"}) {
        records.clear();
        // The folder name includes the content length (7 for "staging"), so the two inputs start
        // hosts in different folders.
        final Launcher host = start("corrupt" + content.length(), content.getBytes());
        try {
          host.lookup(StagingConfiguration.class);
          // The last logged record carries the refusal as its thrown exception.
          final Throwable thrown = records.get(records.size() - 1).getThrown();
          assertInstanceOf(InvalidConfigurationException.class, thrown);
          assertEquals("Invalid staging.xml configuration; unable to proceed. contact support@vendor.example",
              thrown.getMessage());
          // A refused file is left byte for byte as it was.
          assertEquals(content, stagingXml(host));
        }
        finally {
          host.stop();
        }
      }
    }
    finally {
      logger.removeHandler(handler);
    }
  }

  @Test
  void profilesAndRepositoriesAreKeptAcrossStarts() throws Exception {
    Launcher host = start("kept", null);
    final String deployId;
    final String groupId;
    try {
      // deploy-1000 exists on the host before a repository record naming it is added.
      hosted(host, "deploy-1000");
      final StagingConfiguration config = host.lookup(StagingConfiguration.class);
      final CProfile deploy = newProfile("Deploy", "DEPLOY", "any", "public");
      config.createProfile(deploy);
      final CProfile group = newProfile("Group", "GROUP", "any", "public");
      config.createProfile(group);
      final CProfile other = newProfile("Other", "UPLOAD", "any", "public");
      config.createProfile(other);
      deployId = deploy.getId();
      groupId = group.getId();
      // createProfile gives each profile an id, and the set size of 3 shows the three ids are
      // distinct.
      assertEquals(3, new HashSet<>(Arrays.asList(deployId, groupId, other.getId())).size());

      // The edit is made on a clone and goes through updateProfile, which is the call that gets
      // persisted.
      final CProfile renamed = config.readProfile(deployId).clone();
      renamed.setName("Deploy renamed");
      renamed.setMode("BOTH");
      config.updateProfile(renamed);
      config.deleteProfile(other.getId());
      config.setProfileOrder(new ArrayList<>(Arrays.asList(groupId, deployId)));
      // addRepository is called inside the function passed to apply.
      config.apply(new ConfigurationFunctionSupport<Void>()
      {
        @Override
        protected Void doApply() {
          final CStageRepository repository = new CStageRepository();
          repository.setId("deploy-1000");
          repository.setProfileId(deployId);
          repository.setState("open");
          repository.setCreated(new Date(1000));
          final CCondition condition = new CCondition();
          condition.setType("userId");
          condition.setValue("admin");
          repository.addCondition(condition);
          config.addRepository(repository);
          return null;
        }
      });
    }
    finally {
      host.stop();
    }

    host = Launcher.start(host.getWorkDirectory(), 0);
    try {
      // The rename reached staging.xml itself, not just the in-memory copy.
      assertTrue(stagingXml(host).contains("<name>Deploy renamed</name>"));
      final Configuration config = snapshot(host.lookup(StagingConfiguration.class));
      assertEquals(Arrays.asList(groupId, deployId), config.getProfileOrder());
      // The deleted profile is gone, and the kept two follow the saved order, group before deploy.
      assertEquals(2, config.getProfiles().size());
      final CProfile deploy = config.getProfiles().get(1);
      assertEquals("Deploy renamed BOTH", deploy.getName() + " " + deploy.getMode());
      assertEquals("GROUP", config.getProfiles().get(0).getMode());
      final CStageRepository repository = config.getRepositories().get(0);
      // The record reads back with state open, its profile id, a created time of 1000 ms and the
      // condition value admin.
      assertEquals("deploy-1000 open " + deployId + " 1000 admin", repository.getId() + " " + repository.getState() + " "
          + repository.getProfileId() + " " + repository.getCreated().getTime() + " " + repository.getConditions().get(0).getValue());
    }
    finally {
      host.stop();
    }
  }

  @Test
  void invalidProfilesAreRefused() throws Exception {
    // Unique names make these profiles independent of others created on the shared host.
    final StagingConfiguration config = lookup(StagingConfiguration.class);
    final CProfile deploy = newProfile("Refusals deploy", "DEPLOY", "any", "public");
    config.createProfile(deploy);
    final CProfile group = newProfile("Refusals group", "GROUP", "any", "public");
    config.createProfile(group);
    // Saved so the test can check that none of the refused calls below changed the file.
    final String before = stagingXml(host);

    assertRefused("name: Profile Name cannot be empty.",
        () -> config.createProfile(newProfile("", "DEPLOY", "any", "public")));
    assertRefused("name: Profile Name is already in use: Refusals group",
        () -> config.createProfile(newProfile("Refusals group", "UPLOAD", "any", "public")));
    assertRefused("targetGroups: At least one target group is required.",
        () -> config.createProfile(newProfile("No groups", "DEPLOY", "any")));
    final CProfile toGroup = config.readProfile(deploy.getId()).clone();
    toGroup.setMode("GROUP");
    // A profile cannot switch into GROUP mode, and the reverse is refused at the next step.
    assertRefused("mode: Accept Mode cannot be change to Group.", () -> config.updateProfile(toGroup));
    final CProfile fromGroup = config.readProfile(group.getId()).clone();
    fromGroup.setMode("DEPLOY");
    assertRefused("mode: Accept Mode cannot be change from Group.", () -> config.updateProfile(fromGroup));
    // A profile order that names an unknown id is refused, even when the known ids are included.
    assertRefused("profileOrder: An invalid profile id (nope) was found in the profile order.",
        () -> config.setProfileOrder(Arrays.asList(deploy.getId(), "nope")));

    // Each refusal left both the file and the stored modes as they were.
    assertEquals(before, stagingXml(host));
    assertArrayEquals(new String[]{"DEPLOY", "GROUP"},
        new String[]{config.readProfile(deploy.getId()).getMode(), config.readProfile(group.getId()).getMode()});
  }

  /**
   * The exception message wraps the single expected message in "Invalid configuration: [...]".
   */
  private static void assertRefused(final String message, final Executable call) {
    final InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, call);
    assertEquals("Invalid configuration: [" + message + "]", e.getMessage());
  }
}
