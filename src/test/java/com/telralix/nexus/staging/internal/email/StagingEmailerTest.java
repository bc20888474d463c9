/*
 * Drives the staging emailer through the close, promotion and drop of one staging repository. It
 * checks each mail file written as mail/<n>.eml in the host's work folder, numbered in the order
 * sent, and the email events recorded on the running activity. The profile picks recipients for
 * each stage from roles, listed addresses and a creator flag. The repository's deployer and user
 * conditions appear as property lists in the mail body. Each send is wrapped in an activity start
 * and stop so that the emailer has a current activity to record on.
 */
package com.telralix.nexus.staging.internal.email;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StagingEmailerTest
    extends HostTestSupport
{
  /**
   * The same path serves as the storage path, the link text and the link suffix in the mails.
   */
  private static final String JAR = "/org/example/app/1.0/app-1.0.jar";

  private static CCondition condition(final String type, final String value) {
    final CCondition condition = new CCondition();
    condition.setType(type);
    condition.setValue(value);
    return condition;
  }

  /**
   * Mails are numbered from 1 in send order, so mail(3) is the third mail sent.
   */
  private static String mail(final int n) throws Exception {
    return Files.readString(host.getWorkDirectory().toPath().resolve("mail/" + n + ".eml"));
  }

  @Test
  void closePromotionAndDropMailsAreWrittenToTheMailFolder() throws Exception {
    final Repository staging = hosted(host, "mail-1000");
    final byte[] jar = "jar".getBytes();
    store(staging, JAR, jar);
    // The item wraps the stored file, and the mail lists its path with a SHA-1 link.
    final List<StagingArtifactItem> items =
        Arrays.asList(new StagingArtifactItem((StorageFileItem) staging.retrieveItem(new ResourceStoreRequest(JAR))));

    final CProfile profile = new CProfile();
    profile.setId("m1");
    profile.setFinishNotifyRoles(new ArrayList<>(Arrays.asList("admin")));
    profile.setFinishNotifyEmails("qa@example.org, ,not an address");
    // The creator resolves to the deployment user named by the repository's userId condition.
    profile.setFinishNotifyCreator(true);
    profile.setPromotionNotifyEmails("release@example.org");
    profile.setPromotionNotifyCreator(false);
    profile.setDropNotifyRoles(new ArrayList<>(Arrays.asList("deployment")));
    profile.setDropNotifyCreator(true);
    final CStageRepository repository = new CStageRepository();
    repository.setId("mail-1000");
    repository.setProfileId("m1");
    // Conditions added here appear under "Deployer properties", and user conditions appear under
    // "Custom properties".
    repository.addCondition(condition("userId", "deployment"));
    repository.addCondition(condition("ip", "10.0.0.1"));
    repository.getUserConditions().add(condition("tag", "nightly"));
    final ClientInfo admin = new ClientInfo("admin", "127.0.0.1", "test");
    final StagingEmailer emailer = lookup(StagingEmailer.class);
    final ActivityManager activities = lookup(ActivityManager.class);
    // Artifact links point under content/repositories/ on the host's own port.
    final String url = "http://127.0.0.1:" + host.getPort() + "/content/repositories/";

    // The activity must be running before the send, because the emailer records its email event on
    // the current activity.
    activities.start("mail-1000", ActivityName.close, admin);
    // The description "Release <1.0>" is expected HTML-escaped as &lt;1.0&gt; in the body.
    emailer.sendStagingComplete(profile, "Release <1.0>", items, repository, admin);
    activities.current("mail-1000").stop();
    // The lower-case hex SHA-1 of the stored bytes must match the "(SHA1: ...)" shown next to the
    // artifact link.
    final String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(jar));
    // Recipients come in this order: users with the admin role, then the creator, then the listed
    // addresses. The footer names the admin client.
    assertEquals("To: Administrator <admin@example.org>, Deployment User <deployment@example.org>, qa@example.org\n"
        + "Subject: Nexus: Staging Completed\nContent-Type: text/html; charset=UTF-8\n\n"
        + "<b>Description:</b><br><br>Release &lt;1.0&gt;<br><br><br><br>"
        + "<b>Deployer properties:</b><br><ul><li>\"userId\" = \"deployment\"</li><li>\"ip\" = \"10.0.0.1\"</li></ul><br>"
        + "<b>Custom properties:</b><br><ul><li>\"tag\" = \"nightly\"</li></ul><br>"
        + "<b>Details:</b><br><br>The following artifacts have been staged<br><br>"
        + "<a href=\"" + url + "mail-1000" + JAR + "\">" + JAR + "</a><br>(SHA1: " + sha1 + ")<br>"
        + "<br>Action performed by Administrator (admin@example.org)<br>\n", mail(1));
    // The activity text has one email event with a to= entry per recipient, in the same order as
    // the To header.
    final String closeEvents = "email to=admin@example.org to=deployment@example.org to=qa@example.org";
    assertEquals(closeEvents, activity("mail-1000"));

    activities.start("mail-1000", ActivityName.release, admin);
    // A null description is allowed, and the target is the host's releases repository.
    emailer.sendPromotionComplete(profile, null, items, repository, lookup(RepositoryRegistry.class).getRepository("releases"),
        new ClientInfo("nobody", "127.0.0.1", "test"));
    activities.current("mail-1000").stop();
    final String promoted = mail(2);
    // With promotion creator notification off, only the listed address receives the mail.
    assertTrue(promoted.startsWith("To: release@example.org\nSubject: Nexus: Promotion Completed\n"), promoted);
    // The target repository is linked by its quoted name and id, and the artifact links move under
    // releases.
    assertTrue(promoted.contains("The following artifacts have been promoted to the <a href=\"" + url
        + "releases\">&quot;Releases&quot; [id=releases]</a> repository<br><br><a href=\"" + url + "releases" + JAR + "\">"), promoted);
    // A client id that matches no user is shown as "Anonymous (n/a)".
    assertTrue(promoted.endsWith("<br>Action performed by Anonymous (n/a)<br>\n"), promoted);
    // Events build up across activities on the same repository, one line for each email sent.
    final String releaseEvents = closeEvents + "\nemail to=release@example.org";
    assertEquals(releaseEvents, activity("mail-1000"));

    // the drop mail goes to the role's users and the creator (listed twice), records no event
    activities.start("mail-1000", ActivityName.drop, admin);
    // There is no client, and the creator and the deployment role resolve to the same user, so the
    // address appears twice: duplicates are not merged.
    emailer.sendDropped(profile, "", repository, null);
    activities.current("mail-1000").stop();
    final String dropped = mail(3);
    assertTrue(dropped.startsWith("To: Deployment User <deployment@example.org>, Deployment User <deployment@example.org>\n"
        + "Subject: Nexus: Staging Repository Dropped\n"), dropped);
    assertTrue(dropped.endsWith("<b>Details:</b><br><br>The mail-1000 staging repository has been dropped.\n"), dropped);
    // The event text is unchanged, so sending the drop mail recorded no event.
    assertEquals(releaseEvents, activity("mail-1000"));

    // no recipients, or a staging repository the host does not know: no mail
    final CProfile silent = new CProfile();
    silent.setDropNotifyCreator(false);
    emailer.sendDropped(silent, null, repository, null);
    // An id the host has no repository for produces no mail, even though the profile has finish
    // recipients.
    repository.setId("gone-1000");
    emailer.sendStagingComplete(profile, null, items, repository, admin);
    // Only the three mails above exist in the mail folder.
    assertEquals(3, mails("").size());
  }
}
