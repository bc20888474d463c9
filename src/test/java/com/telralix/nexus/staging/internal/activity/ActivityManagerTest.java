/*
 * Tests that the activity manager keeps one running activity per repository id, records its events
 * with severity and properties, and stores them in staging.xml so that a second host started on
 * the same work folder reads them back. It also checks that deletion removes the records from the
 * manager and from the file. The describe helper flattens each activity into text lines, and the
 * assertions compare those lines.
 */
package com.telralix.nexus.staging.internal.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.internal.activity.ActivityManager.ActivityRecorder;
import com.telralix.nexus.staging.persist.model.CActivity;
import com.telralix.nexus.staging.persist.model.CActivityEvent;
import com.telralix.nexus.staging.persist.model.CProperty;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.bootstrap.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActivityManagerTest
    extends HostTestSupport
{
  /**
   * Writes one line per activity with its name, its starter as id@ip and whether it was stopped.
   * Each event follows on its own line, indented by two spaces, with its name, its severity and
   * its properties in order. The expected lines show that NOTIFY prints as 1 and that an event
   * with no severity set prints as 0.
   */
  private static List<String> describe(final List<CActivity> activities) {
    final List<String> lines = new ArrayList<>();
    for (CActivity activity : activities) {
      // When there is no starter, concatenating null prints the text "null", so an anonymous
      // activity reads "by null".
      lines.add(activity.getName() + " by " + (activity.getStartedBy() == null ? null
          : activity.getStartedBy().getId() + "@" + activity.getStartedBy().getIp()) + " stopped " + (activity.getStopped() != null));
      for (CActivityEvent event : activity.getEvents()) {
        final StringBuilder line = new StringBuilder("  " + event.getName() + " " + event.getSeverity());
        for (CProperty property : event.getProperties()) {
          line.append(" ").append(property.getName()).append("=").append(property.getValue());
        }
        lines.add(line.toString());
      }
    }
    return lines;
  }

  @Test
  void activityIsRecordedInStagingXmlListedAndDeleted() throws Exception {
    final ActivityManager activities = lookup(ActivityManager.class);
    final ActivityRecorder close = activities.start("act-1000", ActivityName.close, new ClientInfo("deployment", "10.0.0.1", "curl"));
    // one running activity per repository
    assertThrows(IllegalStateException.class, () -> activities.start("act-1000", "drop", null));
    close.event(EventName.ruleFailed).severity(EventSeverity.NOTIFY).property("typeId", "sources-staging")
        .property("cause", new IllegalStateException("no sources")).build();
    // current() returns the running recorder, so events can be added without keeping the handle
    // that start returned; the int 1000 prints as "1000".
    activities.current("act-1000").event("repositoryClosed").property("id", 1000).build();
    close.stop();
    // Once the activity is stopped, none is running for the repository, so current() throws.
    assertThrows(IllegalStateException.class, () -> activities.current("act-1000"));
    // Only the NOTIFY event counts, so the repositoryClosed event does not raise the count above
    // 1.
    assertEquals(1, activities.notificationCount("act-1000"));

    final List<String> closed = Arrays.asList("close by deployment@10.0.0.1 stopped true",
        "  ruleFailed 1 typeId=sources-staging cause=IllegalStateException: no sources", "  repositoryClosed 0 id=1000");
    assertEquals(closed, describe(activities.list("act-1000")));
    // the records are in staging.xml: a host started on the same work folder reads them back
    final Launcher again = Launcher.start(host.getWorkDirectory(), 0);
    try {
      assertEquals(closed, describe(again.lookup(ActivityManager.class).list("act-1000")));
    }
    finally {
      // The second host is stopped in finally so that a failed assertion does not leave it
      // running.
      again.stop();
    }

    // the notification count is of the latest activity only
    activities.start("act-1000", ActivityName.release, null).stop();
    // The newest activity has no events, so the count drops from 1 to 0 even though the close
    // activity still holds its NOTIFY event.
    assertEquals(0, activities.notificationCount("act-1000"));
    // The close activity takes indices 0 to 2 (its own line and two events), so the release line
    // is at index 3.
    assertEquals("release by null stopped true", describe(activities.list("act-1000")).get(3));

    activities.delete("act-1000");
    assertTrue(activities.list("act-1000").isEmpty());
    // Deleting must also rewrite staging.xml, not just clear the list.
    assertFalse(stagingXml(host).contains("act-1000"));
  }
}
