/*
 * Checks, as admin, the profile-exists condition, the profile-exists validator and the profile
 * combobox, all taken from the host. Profiles are created through StagingManager with target any
 * and group public. The condition is followed through a deletion, an unrelated create and the
 * re-creation of the same profile object. Validator and combobox are also checked after logout,
 * where the validator refuses access and the combobox lists nothing; each test that logs out logs
 * back in as admin at its end.
 */
package com.telralix.nexus.staging.support.capability;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.formfield.StagingProfileCombobox;
import com.telralix.nexus.staging.persist.model.CProfile;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.bootstrap.HostCapabilities;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.nexus.plugins.capabilities.Validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the plug-in hands the host's capabilities and forms about staging profiles: the profile-exists
 * condition and validator, the profile combobox's entries.
 */
class ProfileCapabilitiesTest
    extends HostTestSupport
{
  @BeforeEach
  void admin() {
    login("admin");
  }

  /**
   * Returns the profile that createProfile gives back, whose id is the one the assertions use.
   */
  private static CProfile create(final String name, final String mode) throws Exception {
    return lookup(StagingManager.class).createProfile(newProfile(name, mode, "any", "public"));
  }

  private static List<String> entries(final StagingProfileCombobox combobox) {
    return lookup(HostCapabilities.class).entries(combobox).stream().map(e -> e.getId() + "=" + e.getName())
        .collect(Collectors.toList());
  }

  @Test
  void conditionFollowsTheProfileThroughItsEvents() throws Exception {
    final StagingManager manager = lookup(StagingManager.class);
    // the condition reads its id lazily: here the id the profile object carries (createProfile sets it)
    final CProfile profile = create("Condition", "DEPLOY");
    // The id supplier is read on each check, so the condition follows whatever id the profile
    // object carries when it is re-created below.
    final Condition condition = lookup(StagingConditions.class).profileExists(profile::getId).activate();
    final Condition unknown = lookup(StagingConditions.class).profileExists(() -> "unknown").activate();
    assertTrue(condition.isSatisfied());
    assertFalse(unknown.isSatisfied());
    assertEquals("Staging profile '" + profile.getId() + "' exists", condition.toString());

    manager.deleteProfile(profile.getId());
    // Deleting the profile unsatisfies the condition at once and switches its text to "does not
    // exist".
    assertFalse(condition.isSatisfied());
    assertEquals("Staging profile '" + profile.getId() + "' does not exist", condition.toString());
    create("Another", "DEPLOY");
    // Creating an unrelated profile leaves the condition unsatisfied, so it checks this id and not
    // merely that some profile exists.
    assertFalse(condition.isSatisfied());
    // Re-creating the same object satisfies the condition again, while the "unknown" condition
    // stays unsatisfied throughout.
    manager.createProfile(profile);
    assertTrue(condition.isSatisfied());
    assertFalse(unknown.isSatisfied());
  }

  @Test
  void validatorAcceptsExistingProfileAndRefusesUnknownOrUnreadable() throws Exception {
    final String id = create("Validated", "DEPLOY").getId();
    final CapabilityType type = new CapabilityType("staging-test");
    // Registers the type with the field "profile" labelled "Staging profile", the label that
    // begins the validator's messages.
    lookup(HostCapabilities.class).register(type, Map.of("profile", "Staging profile"));
    final Validator validator = lookup(StagingValidators.class).profileExists(type, "profile");
    assertTrue(validator.validate(Map.of("profile", id)).isValid());
    // A missing field counts as valid: only a given value is checked.
    assertTrue(validator.validate(Map.of()).isValid());
    assertEquals(Map.of("profile", "Staging profile 'nope' could not be found"),
        validator.validate(Map.of("profile", "nope")).violations());
    assertEquals("Staging profile exists", validator.explainValid());
    assertEquals("Staging profile does not exist", validator.explainInvalid());

    logout();
    // Once logged out, an existing id is refused as access denied, not as not found.
    assertEquals(Map.of("profile", "Access to Staging profile '" + id + "' is denied (permissions?)"),
        validator.validate(Map.of("profile", id)).violations());
    login("admin");
  }

  @Test
  void comboboxListsReadableProfilesFilteredByMode() throws Exception {
    // Entries are written as id=name, so each expected string names one created profile.
    final String deploy = create("Listed deploy", "DEPLOY").getId() + "=Listed deploy";
    final String group = create("Listed group", "GROUP").getId() + "=Listed group";
    final List<String> all = entries(new StagingProfileCombobox("profile"));
    assertTrue(all.contains(deploy) && all.contains(group), all.toString());
    final List<String> noGroups = entries(new StagingProfileCombobox("profile").excludeBuildPromotionProfiles());
    assertTrue(noGroups.contains(deploy) && !noGroups.contains(group), noGroups.toString());
    // The only-build-promotion filter gives exactly the GROUP profile, so a DEPLOY profile does
    // not count as build promotion.
    assertEquals(List.of(group), entries(new StagingProfileCombobox("profile").onlyBuildPromotionProfiles()));
    // Combining both filters leaves nothing.
    assertEquals(List.of(), entries(new StagingProfileCombobox("profile").onlyBuildPromotionProfiles()
        .excludeBuildPromotionProfiles()));

    logout();
    // Logged out, no profile is readable, so the list is empty.
    assertEquals(List.of(), entries(new StagingProfileCombobox("profile")));
    login("admin");
  }
}
