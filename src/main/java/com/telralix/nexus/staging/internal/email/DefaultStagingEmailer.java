/*
 * Builds and sends HTML notification emails about staging repositories being staged, promoted or
 * dropped, and can record the send as an activity event. Each public send method reads the
 * profile's notify roles, extra addresses and creator flag for its action and passes them to
 * sendArtifactListEmail. sendArtifactListEmail first calls collectRecipients, which gathers users
 * from the security system plus parsed addresses, and stops if none are found. It then builds the
 * body from the description, the repository's conditions, the artifact list or event text and the
 * acting user. Finally it hands the request to the Nexus emailer.
 */
package com.telralix.nexus.staging.internal.email;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.task.walker.StagingArtifactItem;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.sonatype.micromailer.Address;
import org.sonatype.micromailer.MailRequest;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.email.NexusEmailer;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.utils.RepositoryStringUtils;
import org.sonatype.nexus.rest.RepositoryURLBuilder;
import org.sonatype.security.SecuritySystem;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.security.usermanagement.UserSearchCriteria;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Default {@link StagingEmailer} implementation.
 */
@Named
@Singleton
public class DefaultStagingEmailer
    extends ComponentSupport
    implements StagingEmailer
{
  private final NexusEmailer nexusEmailer;

  private final SecuritySystem securitySystem;

  private final RepositoryURLBuilder repositoryURLBuilder;

  private final RepositoryRegistry repositoryRegistry;

  private final ActivityManager activityManager;

  @Inject
  public DefaultStagingEmailer(final NexusEmailer nexusEmailer, final SecuritySystem securitySystem,
                               final RepositoryURLBuilder repositoryURLBuilder,
                               final RepositoryRegistry repositoryRegistry,
                               final ActivityManager activityManager)
  {
    // Each dependency is checked at construction, so a missing one fails with NullPointerException
    // here rather than on the first send.
    this.nexusEmailer = Preconditions.checkNotNull(nexusEmailer);
    this.securitySystem = Preconditions.checkNotNull(securitySystem);
    this.repositoryURLBuilder = Preconditions.checkNotNull(repositoryURLBuilder);
    this.repositoryRegistry = Preconditions.checkNotNull(repositoryRegistry);
    this.activityManager = Preconditions.checkNotNull(activityManager);
  }

  @Override
  public void sendStagingComplete(CProfile cprofile, String description, List<StagingArtifactItem> artifactItems,
                                  CStageRepository cstagingRepository, ClientInfo clientInfo)
  {
    try {
      // The target is the staging repository itself, so its id matches cstagingRepository's id and
      // the body omits the "to the ... repository" phrase. An id unknown to the registry throws
      // NoSuchRepositoryException, which is caught below, so no mail goes out.
      Repository target = repositoryRegistry.getRepository(cstagingRepository.getId());

      // Copying into a HashSet collapses duplicate role ids before the user search.
      Set<String> roleIds = Sets.newHashSet(cprofile.getFinishNotifyRoles());

      sendArtifactListEmail("Nexus: Staging Completed",
          "staged",
          description,
          roleIds,
          getEmailSet(cprofile.getFinishNotifyEmails()),
          artifactItems,
          cprofile.isFinishNotifyCreator(),
          cstagingRepository,
          target,
          clientInfo,
          true
      );
    }
    catch (NoSuchRepositoryException e) {
      log.warn("Cannot send out mail about competition of a staging, configuration out of sync", e);
    }
  }

  /**
   * Unlike staging completion, the caller supplies the target repository; when its id differs from
   * the staged repository's id, the body names it as the destination, linked if a base URL exists.
   */
  @Override
  public void sendPromotionComplete(CProfile cprofile, String description, List<StagingArtifactItem> artifactItems,
                                    CStageRepository cstagingRepository,
                                    Repository target, ClientInfo clientInfo)
  {
    Set<String> roleIds = Sets.newHashSet(cprofile.getPromotionNotifyRoles());

    sendArtifactListEmail("Nexus: Promotion Completed",
        "promoted",
        description,
        roleIds,
        getEmailSet(cprofile.getPromotionNotifyEmails()),
        artifactItems,
        cprofile.isPromotionNotifyCreator(),
        cstagingRepository,
        target,
        clientInfo,
        true
    );
  }

  @Override
  public void sendDropped(final CProfile cprofile,
                          final String description,
                          final CStageRepository stagedRepository,
                          final ClientInfo clientInfo)
  {
    Set<String> roleIds = Sets.newHashSet(cprofile.getDropNotifyRoles());

    // Passing null artifact items sends the body down the branch that prints this sentence as the
    // details. Passing false for recordEvent means no activity event is written for a drop.
    sendArtifactListEmail("Nexus: Staging Repository Dropped",
        "The " + stagedRepository.getId() + " staging repository has been dropped.",
        description,
        roleIds,
        getEmailSet(cprofile.getDropNotifyEmails()),
        null,
        cprofile.isDropNotifyCreator(),
        stagedRepository,
        null,
        clientInfo,
        false
    );
  }

  /**
   * Returns a Set of email strings from given commas separated email addresses.
   */
  protected Set<String> getEmailSet(String emails) {
    Set<String> result = Sets.newHashSet();

    if (StringUtils.isNotBlank(emails)) {
      for (String email : emails.split(",")) {
        if (StringUtils.isNotBlank(email)) {
          result.add(email.trim());
        }
      }
    }

    return result;
  }

  /**
   * Send eMail of artifactItems.
   */
  protected void sendArtifactListEmail(final String eMailSubject, final String eventDescription,
                                       final @Nullable String description, final Set<String> roleIds,
                                       final Set<String> additionalAddresses,
                                       final @Nullable List<StagingArtifactItem> artifactItems,
                                       final boolean isNotifyCreator,
                                       final @Nullable CStageRepository cstagingRepository,
                                       final @Nullable Repository target, final @Nullable ClientInfo clientInfo,
                                       final boolean recordEvent)
  {
    log.debug("Preparing email for action: {}", eventDescription);

    List<Address> recipients =
        collectRecipients(roleIds, additionalAddresses, isNotifyCreator, cstagingRepository);

    // With no recipients, no body is built, no event is recorded and nothing is sent.
    if (recipients.isEmpty()) {
      log.debug("No recipients for email; aborting");
      return;
    }

    log.debug("Recipients: {}", recipients);

    StringBuilder body = new StringBuilder();

    // isNotEmpty lets a whitespace-only description through, and every user-supplied value below
    // is HTML-escaped before being appended because the mail is sent as HTML.
    if (StringUtils.isNotEmpty(description)) {
      body.append("<b>Description:</b><br><br>");
      body.append(StringEscapeUtils.escapeHtml(description));
      body.append("<br><br>");
    }

    body.append("<br><br>");

    // A dropped or completed repository's conditions appear as a bulleted list of quoted type
    // names. The "= value" part is added only when a value is present, and each section appears
    // only when its list is non-empty.
    if (cstagingRepository != null) {
      if (!cstagingRepository.getConditions().isEmpty()) {
        body.append("<b>Deployer properties:</b><br><ul>");

        for (CCondition cond : cstagingRepository.getConditions()) {
          body.append("<li>\"").append(StringEscapeUtils.escapeHtml(cond.getType())).append("\"");
          if (cond.getValue() != null) {
            body.append(" = \"").append(StringEscapeUtils.escapeHtml(cond.getValue())).append("\"");
          }
          body.append("</li>");
        }

        body.append("</ul><br>");
      }

      if (!cstagingRepository.getUserConditions().isEmpty()) {
        body.append("<b>Custom properties:</b><br><ul>");

        for (CCondition cond : cstagingRepository.getUserConditions()) {
          body.append("<li>\"").append(StringEscapeUtils.escapeHtml(cond.getType())).append("\"");
          if (cond.getValue() != null) {
            body.append(" = \"").append(StringEscapeUtils.escapeHtml(cond.getValue())).append("\"");
          }
          body.append("</li>");
        }

        body.append("</ul><br>");
      }
    }

    body.append("<b>Details:</b><br><br>");

    // This branch reads target and cstagingRepository, so callers that pass artifact items must
    // pass both repositories. The assert below only checks this when assertions are enabled.
    if (artifactItems != null) {
      body.append("The following artifacts have been ")
          .append(StringEscapeUtils.escapeHtml(eventDescription));

      final String targetRepositoryBaseUrl = repositoryURLBuilder.getRepositoryContentUrl(target);

      final String targetRepositoryHumanizedName = RepositoryStringUtils.getHumanizedNameString(target);

      assert cstagingRepository != null;
      // The destination phrase is added only when the target differs from the staging repository,
      // as in promotion. With an empty base URL the repository's humanized name is shown as plain
      // text instead of a link.
      if (!StringUtils.equals(target.getId(), cstagingRepository.getId())) {
        if (StringUtils.isEmpty(targetRepositoryBaseUrl)) {
          body.append(" to the ").append(StringEscapeUtils.escapeHtml(targetRepositoryHumanizedName))
              .append(" repository");
        }
        else {
          body.append(" to the ")
              .append("<a href=\"").append(StringEscapeUtils.escapeHtml(targetRepositoryBaseUrl)).append("\">")
              .append(StringEscapeUtils.escapeHtml(targetRepositoryHumanizedName))
              .append("</a>")
              .append(" repository");
        }
      }

      body.append("<br><br>");

      // With no base URL, a hint is shown once and each artifact is listed by name only. Otherwise
      // each artifact becomes a link.
      if (StringUtils.isBlank(targetRepositoryBaseUrl)) {
        body.append(
            "<i>(Set the Base URL parameter in Nexus Server Administration to retrieve links to these artifacts in future emails)</i><br><br>");
      }

      for (StagingArtifactItem ai : artifactItems) {
        if (StringUtils.isBlank(targetRepositoryBaseUrl)) {
          body.append(StringEscapeUtils.escapeHtml(ai.getName())).append("<br>");
        }
        else {
          // The href is the target base URL concatenated with the item path, e.g. base "B" and
          // path "/g/a.jar" give "B/g/a.jar". The link text is the path alone, and a SHA1 line
          // follows only when a hash is known.
          body.append("<a href=\"").append(StringEscapeUtils.escapeHtml(targetRepositoryBaseUrl + ai.getPath()))
              .append("\">")
              .append(StringEscapeUtils.escapeHtml(ai.getPath()))
              .append("</a>");

          if (ai.getSha1Hash() != null) {
            body.append("<br>(SHA1: ").append(StringEscapeUtils.escapeHtml(ai.getSha1Hash())).append(")<br>");
          }
        }
      }
    }
    else {
      body.append(StringEscapeUtils.escapeHtml(eventDescription));
    }

    // The acting user is looked up by id. A blank id or an unknown user falls back to "Anonymous"
    // with "n/a" as the address.
    if (clientInfo != null) {
      User user = getUserById(clientInfo.getUserid());
      String name;
      String email;
      if (user != null) {
        name = getPersonalName(user);
        email = user.getEmailAddress();
      }
      else {
        name = "Anonymous";
        email = "n/a";
      }
      body.append("<br>Action performed by ").append(StringEscapeUtils.escapeHtml(name))
          .append(" (").append(StringEscapeUtils.escapeHtml(email)).append(")").append("<br>");
    }

    log.trace("Email body:\n{}", body);

    MailRequest request = nexusEmailer.getDefaultMailRequest(eMailSubject, body.toString());

    // Marking the request as "html" makes the markup assembled above render rather than show as
    // text.
    request.setMailTypeId("html");

    request.getToAddresses().addAll(recipients);

    if (recordEvent) {
      // The event is attached to the current activity of the staging repository, so callers
      // passing true must supply it. It gets one "to" property per recipient and is built before
      // the mail is sent.
      ActivityManager.EventBuilder event = activityManager.current(cstagingRepository.getId()).event(EventName.email);
      for (Address addr : recipients) {
        event.property("to", addr.getMailAddress());
      }
      event.build();
    }

    nexusEmailer.sendMail(request);
  }

  /**
   * Recipients are collected in a fixed order: members of any listed role, then the repository
   * creator, then the extra addresses. The result is a list, so an address reached through more
   * than one source appears more than once.
   */
  private List<Address> collectRecipients(Set<String> roleIds, Set<String> additionalAddresses, boolean isNotifyCreator,
                                          CStageRepository cstagingRepository)
  {
    final List<Address> recipients = Lists.newArrayList();

    final List<String> invalidEmails = Lists.newArrayList();

    UserSearchCriteria criteria = new UserSearchCriteria();

    criteria.setOneOfRoleIds(roleIds);

    // An empty role set skips the user search entirely.
    if (criteria.getOneOfRoleIds().size() > 0) {
      log.debug("Role ID's to notify: {}", criteria.getOneOfRoleIds());

      Set<User> users = securitySystem.searchUsers(criteria);

      log.debug("Number of users to notify: {}", users.size());

      if (users.size() > 0) {

        for (User user : users) {
          String address = user.getEmailAddress();

          if (StringUtils.isNotBlank(address)) {
            log.debug("Adding address: {}", address);

            try {
              // An address that the Address constructor rejects with IllegalArgumentException is
              // recorded in invalidEmails and skipped, so one bad address never stops the rest.
              recipients.add(new Address(address, getPersonalName(user)));
            }
            catch (IllegalArgumentException e) {
              invalidEmails.add(user.getUserId() + " <" + address + ">");
              log.trace("User {} has invalid email; skipping it: {}", user.getUserId(), e);
            }
          }
        }
      }
    }

    // The creator is resolved from the repository's conditions; an unresolved creator is only
    // logged at debug level, while a creator with a blank address gets a warning.
    if (isNotifyCreator) {
      User user = getCreatorUser(cstagingRepository);

      if (user != null) {
        String address = user.getEmailAddress();

        if (!StringUtils.isBlank(address)) {
          try {
            recipients.add(new Address(address, getPersonalName(user)));
          }
          catch (IllegalArgumentException e) {
            invalidEmails.add(user.getUserId() + " <" + address + ">");
            log.trace("User {} has invalid email; skipping it: {}", user.getUserId(), e);
          }
        }
        else {
          log.warn("Can not notify creator for repository: {}; email address is blank; ignoring",
              cstagingRepository.getId());
        }
      }
      else {
        log.debug("Unable to resolve creator for repository: {}", cstagingRepository.getId());
      }
    }

    for (String address : additionalAddresses) {
      if (StringUtils.isBlank(address)) {
        log.warn("Ignoring blank email address");
        continue;
      }

      log.debug("Adding address: {}", address);

      try {
        // Extra addresses carry no personal name, unlike the role members and the creator.
        recipients.add(new Address(address));
      }
      catch (IllegalArgumentException e) {
        invalidEmails.add(address);
        log.trace("Invalid email {}; skipping it: {}", address, e);
      }
    }

    // All rejected addresses are reported together in one info message rather than one per
    // failure.
    if (!invalidEmails.isEmpty()) {
      log.info("Following emails failed email validation: {}", invalidEmails);
    }

    return recipients;
  }

  private User getCreatorUser(final CStageRepository repo) {
    // Only the first condition of type "userId" is used; its value is looked up as a user id,
    // giving null if the value is blank or unknown.
    for (CCondition cCondition : repo.getConditions()) {
      if ("userId".equals(cCondition.getType())) {
        return getUserById(cCondition.getValue());
      }
    }

    return null;
  }

  private User getUserById(final String userid) {
    // A blank id skips the lookup, and UserNotFoundException is swallowed, so callers only ever
    // see a user or null.
    if (StringUtils.isNotBlank(userid)) {
      try {
        return securitySystem.getUser(userid);
      }
      catch (UserNotFoundException e) {
        // ignore
      }
    }

    return null;
  }

  private String getPersonalName(final User user) {
    String firstName = user.getFirstName();

    String lastName = user.getLastName();

    // Example: first name "Ann" with a blank last name gives "Ann"; when both names are blank the
    // user id is used, so the result is never blank while the user id is non-blank.
    if (StringUtils.isNotBlank(firstName) && StringUtils.isNotBlank(lastName)) {
      return firstName + " " + lastName;
    }
    else if (StringUtils.isNotBlank(firstName)) {
      return firstName;
    }
    else if (StringUtils.isNotBlank(lastName)) {
      return lastName;
    }
    else {
      return user.getUserId();
    }
  }
}
