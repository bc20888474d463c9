/*
 * Drives StagingRulesHelper inside a running host. Each evaluate call opens a close activity on
 * the repository, runs the rule sets for the given target state, and stops the activity even when
 * the rules throw. The tests check four things. One is the StagingRulesFailedException message,
 * with one "set / rule type: message" line per failure under a header. Another is the activity
 * events recorded along the way. The others are cancellation through the task's progress listener
 * and the write-policy check done on release. A last test covers the rule-set lifecycle as written
 * to staging.xml.
 */
package com.telralix.nexus.staging.internal;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.telralix.nexus.staging.StagingRuleSetManager;
import com.telralix.nexus.staging.StagingRulesFailedException;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.rules.RulesTestSupport;
import com.telralix.nexus.staging.persist.model.CActivityEvent;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.RuleType;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerException;
import org.sonatype.scheduling.TaskUtil;

import static com.telralix.nexus.staging.internal.RepositoryState.closed;
import static com.telralix.nexus.staging.internal.RepositoryState.released;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The profile's rule sets evaluated over a staging repository, and the rule sets kept in staging.xml.
 */
class StagingRulesHelperTest
    extends RulesTestSupport
{
  @Test
  void closeRuleSetsRecordTheirEventsAndFailWithEveryFailure() throws Exception {
    final Repository repository = release("helper");
    delete(repository, BASE + ".jar.md5");
    put(repository, "/org/ex/bad/1.0/bad-1.0.pom", "<project></projekt>".getBytes(StandardCharsets.UTF_8));
    // The leading dash makes pom-staging a disabled rule, so it is listed in the rulesEvaluate
    // event but produces no failure line.
    final String id = ruleSet("Central", "checksum-staging", "no-release-repo-staging", "-pom-staging").getId();
    final CProfile profile = new CProfile();
    // The unknown id comes first; evaluation still goes on, and only the stored set appears in the
    // message and events.
    profile.setCloseRuleSets(List.of("unknown", id));

    final StagingRulesFailedException e = assertThrows(StagingRulesFailedException.class, () -> evaluate(profile,
        "helper", closed, profile.getCloseRuleSets()));
    // Header plus one line per failing rule; three lines means two failures, with nothing from the
    // disabled rule or the unknown id.
    final String[] lines = e.getMessage().split("\n");
    assertEquals("Staging rules failed for repository 'helper':", lines[0]);
    assertEquals("  Central / checksum-staging: Required MD5: '" + BASE + ".jar.md5'", lines[1]);
    // The walker failure is reported as a rule failure whose message starts with the exception
    // class and the walked path.
    assertTrue(lines[2].startsWith("  Central / no-release-repo-staging: Rule evaluation unexpectedly failed: "
        + WalkerException.class.getName() + ": Walk of helper:/ failed: "), lines[2]);
    assertEquals(3, lines.length);

    final List<CActivityEvent> events = lookup(ActivityManager.class).list("helper").get(0).getEvents();
    // Events come in order: the set's id with all three rule types, then for each enabled rule an
    // evaluate event followed by a failed event when it fails.
    assertEquals(List.of("rulesEvaluate " + id + " checksum-staging no-release-repo-staging pom-staging",
        "ruleEvaluate checksum-staging", "ruleFailed checksum-staging Required MD5: '" + BASE + ".jar.md5'",
        "ruleEvaluate no-release-repo-staging"), events.subList(0, 4).stream().map(event -> event.getName() + " "
        + event.getProperties().stream().map(p -> p.getValue()).collect(Collectors.joining(" "))).toList());
    // The second rule's failure event records its type, message and a cause chain two deep; the
    // last cause is the XML parse error of the broken pom.
    assertEquals(List.of("typeId", "failureMessage", "x.causedBy.0", "x.causedBy.1"),
        events.get(4).getProperties().stream().map(p -> p.getName()).toList());
    assertTrue(events.get(4).getProperties().get(3).getValue().startsWith(
        "org.codehaus.plexus.util.xml.pull.XmlPullParserException: "));
    // The closing set event carries the set id and the number of failed rules, 2.
    assertEquals("rulesFailed " + id + " 2", events.get(5).getName() + " " + events.get(5).getProperties().get(0)
        .getValue() + " " + events.get(5).getProperties().get(1).getValue());
    assertEquals(3, lookup(ActivityManager.class).notificationCount("helper"));
  }

  @Test
  void aCanceledTaskFailsTheRulesItEvaluates() throws Exception {
    repository("canceled");
    final String id = ruleSet("Gate", "no-promotion-allowed-staging").getId();
    // Cancels the progress listener of the current thread, so the rule reports the canceled task
    // as its failure.
    TaskUtil.getCurrentProgressListener().cancel();
    try {
      assertEquals("Staging rules failed for repository 'canceled':\n  Gate / no-promotion-allowed-staging: Staging "
              + "background task canceled",
          assertThrows(StagingRulesFailedException.class, () -> evaluate(new CProfile(), "canceled", closed,
              List.of(id))).getMessage());
    }
    finally {
      // Clearing the listener in finally keeps the cancellation from reaching later tests on the
      // same thread.
      TaskUtil.setCurrentProgressListener(null);
    }
  }

  @Test
  void releaseChecksTheWritePolicyOfTheProfilesTarget() throws Exception {
    put(repository("release"), "/org/ex/rel/1.0/rel-1.0.jar", zip("rel"));
    // The same artifact path now exists in the target releases repository, which the write-policy
    // check refuses to update.
    put(lookup(RepositoryRegistry.class).getRepository("releases"), "/org/ex/rel/1.0/rel-1.0.jar", zip("rel"));
    final CProfile profile = new CProfile();
    profile.setPromoteTargetRepository("releases");
    // No rule set ids are given, yet the release evaluation still runs the internal
    // RepositoryWritePolicy rule against the profile's promote target.
    assertEquals("Staging rules failed for repository 'release':\n  Nexus internal ruleset / RepositoryWritePolicy: "
            + "Artifact updating: Repository ='releases:Releases' does not allow updating artifact='/org/ex/rel/1.0/rel-1.0.jar'",
        assertThrows(StagingRulesFailedException.class, () -> evaluate(profile, "release", released, List.of()))
            .getMessage());
    // With this target value the same release evaluates without throwing.
    profile.setPromoteTargetRepository("_NONE_");
    evaluate(profile, "release", released, List.of());
  }

  @Test
  void ruleSetsAreCreatedReadUpdatedListedAndDeletedInStagingXml() throws Exception {
    final StagingRuleSetManager manager = lookup(StagingRuleSetManager.class);
    final CStagingRuleSet ruleSet = ruleSet("Release checks", "checksum-staging");
    final String id = ruleSet.getId();
    assertNotNull(id);
    assertTrue(stagingXml(host).contains("<name>Release checks</name>"), stagingXml(host));
    assertEquals("Release checks", manager.readRuleSet(id).getName());

    // A clone is changed, so the stored rule set changes only through updateRuleSet.
    final CStagingRuleSet changed = ruleSet.clone();
    changed.setName("Checked");
    manager.updateRuleSet(changed);
    assertEquals("Checked", manager.readRuleSet(id).getName());
    assertTrue(manager.listRuleSets().stream().anyMatch(r -> id.equals(r.getId()) && "Checked".equals(r.getName())));
    assertTrue(stagingXml(host).contains("<name>Checked</name>"));
    // The old name is gone from the file, so the update replaced the entry rather than adding a
    // second one.
    assertFalse(stagingXml(host).contains("Release checks"));

    manager.deleteRuleSet(id);
    // Reading a deleted id returns null rather than throwing.
    assertNull(manager.readRuleSet(id));
    assertFalse(stagingXml(host).contains("Checked"));

    // Every registered rule type, including the testing ones, is listed by id.
    assertEquals(Set.of("checksum-staging", "no-promotion-allowed-staging", "no-release-allowed-staging",
            "no-traversal-paths-in-archive-file", "profile-target-matching-staging", "testing.sleep",
            "testing.sleep-walker"),
        manager.listRuleTypes().stream().map(RuleType::getId).collect(Collectors.toSet()));
  }

  /**
   * Evaluates the rule sets over the repository within a new activity of it.
   */
  private static void evaluate(final CProfile profile, final String repositoryId, final RepositoryState state,
                               final List<String> ruleSetIds)
      throws Exception
  {
    // The activity is always named close, whatever the target state; the events the first test
    // reads are recorded in it.
    lookup(ActivityManager.class).start(repositoryId, ActivityName.close, null);
    try {
      lookup(StagingRulesHelper.class).evaluate(profile, model(repositoryId), state, ruleSetIds);
    }
    finally {
      // Stopping in finally ends the activity even when the rules throw
      // StagingRulesFailedException.
      lookup(ActivityManager.class).current(repositoryId).stop();
    }
  }

  /**
   * Only the id is set; the helper is given nothing else about the repository.
   */
  private static CStageRepository model(final String repositoryId) {
    final CStageRepository model = new CStageRepository();
    model.setId(repositoryId);
    return model;
  }
}
