/*
 * Stand-in for the host: its user lookup (SecuritySystem), read on each call from the users' file
 * <work>/conf/security.ini: the users and their roles from [users] ("id = password, role, ..."),
 * names and e-mail addresses from [emails] ("id = First Last <address>").
 */
package org.sonatype.nexus.bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.config.Ini;
import org.sonatype.security.SecuritySystem;
import org.sonatype.security.usermanagement.User;
import org.sonatype.security.usermanagement.UserNotFoundException;
import org.sonatype.security.usermanagement.UserSearchCriteria;

/**
 * Users are parsed again from security.ini on every lookup. searchUsers filters only by the
 * criteria's role ids. It ignores the user id, source and e-mail criteria that the host's
 * SecuritySystem also applies.
 */
@Named
@Singleton
public class HostSecuritySystem
    implements SecuritySystem
{
  static final String FILE = "conf/security.ini";

  private static final Pattern EMAIL = Pattern.compile("(\\S*)\\s*(.*?)\\s*<(.*)>");

  private final File file;

  @Inject
  public HostSecuritySystem(@Named("${host.work}") final File work) {
    this.file = new File(work, FILE);
  }

  @Override
  public Set<User> searchUsers(final UserSearchCriteria criteria) {
    final Set<User> found = new LinkedHashSet<>();
    for (IniUser user : users()) {
      if (criteria.getOneOfRoleIds().isEmpty() || !Collections.disjoint(user.roles, criteria.getOneOfRoleIds())) {
        found.add(user);
      }
    }
    return found;
  }

  @Override
  public User getUser(final String userId) throws UserNotFoundException {
    for (IniUser user : users()) {
      if (user.userId.equals(userId)) {
        return user;
      }
    }
    throw new UserNotFoundException(userId);
  }

  private List<IniUser> users() {
    final Ini ini = Ini.fromResourcePath(file.getPath());
    final Map<String, String> emails = ini.getSection("emails");
    final List<IniUser> users = new ArrayList<>();
    for (Map.Entry<String, String> entry : ini.getSection("users").entrySet()) {
      final List<String> words = Arrays.asList(entry.getValue().split("\\s*,\\s*"));
      final Matcher email = EMAIL.matcher(emails == null ? "" : emails.getOrDefault(entry.getKey(), "").trim());
      users.add(email.matches()
          ? new IniUser(entry.getKey(), words.subList(1, words.size()), email.group(1), email.group(2), email.group(3))
          : new IniUser(entry.getKey(), words.subList(1, words.size()), null, null, null));
    }
    return users;
  }

  private static final class IniUser
      implements User
  {
    private final String userId;

    private final List<String> roles;

    private final String firstName;

    private final String lastName;

    private final String emailAddress;

    private IniUser(final String userId, final List<String> roles, final String firstName, final String lastName,
                    final String emailAddress)
    {
      this.userId = userId;
      this.roles = roles;
      this.firstName = firstName;
      this.lastName = lastName;
      this.emailAddress = emailAddress;
    }

    @Override
    public String getUserId() {
      return userId;
    }

    @Override
    public String getFirstName() {
      return firstName;
    }

    @Override
    public String getLastName() {
      return lastName;
    }

    @Override
    public String getEmailAddress() {
      return emailAddress;
    }
  }
}
