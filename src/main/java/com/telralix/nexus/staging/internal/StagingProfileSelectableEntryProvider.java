/*
 * Offers staging profiles as id and name entries for capability selection lists. Two optional
 * boolean request parameters filter the entries by whether a profile's mode matches
 * AcceptMode.GROUP.
 */
package com.telralix.nexus.staging.internal;

import com.google.common.collect.Lists;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.StagingManager;
import com.telralix.nexus.staging.persist.model.CProfile;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capabilities.model.SelectableEntryXO;
import org.sonatype.nexus.capability.spi.SelectableEntryProvider;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link SelectableEntryProvider} for {@link CProfile}s.
 *
 */
@Named("stagingProfiles")
@Singleton
public class StagingProfileSelectableEntryProvider
    implements SelectableEntryProvider
{
  private final StagingManager stagingManager;

  @Inject
  public StagingProfileSelectableEntryProvider(final StagingManager stagingManager) {
    this.stagingManager = checkNotNull(stagingManager);
  }

  @Override
  public List<SelectableEntryXO> get(final SelectableEntryProvider.Parameters params) {
    // A missing parameter reads as false, so with neither flag given every profile is listed.
    boolean onlyBuildPromotionProfiles = asBoolean(params.getFirst("onlyBuildPromotionProfiles"));
    boolean excludeBuildPromotionProfiles = asBoolean(params.getFirst("excludeBuildPromotionProfiles"));

    final List<SelectableEntryXO> entries = Lists.newArrayList();

    final List<CProfile> profiles = stagingManager.listProfiles();
    // A null profile list yields an empty result instead of an error.
    if (profiles != null) {
      for (CProfile profile : profiles) {
        // GROUP-mode profiles are dropped when excludeBuildPromotionProfiles is true, and all
        // other profiles are dropped when onlyBuildPromotionProfiles is true. With both flags
        // true, every profile is dropped.
        if ((AcceptMode.GROUP.matches(profile.getMode()) && excludeBuildPromotionProfiles) ||
            (!AcceptMode.GROUP.matches(profile.getMode()) && onlyBuildPromotionProfiles)) {
          continue;
        }
        entries.add(new SelectableEntryXO()
            .withId(profile.getId())
            .withName(profile.getName())
        );
      }
    }

    return entries;
  }

  private boolean asBoolean(final String value) {
    // Boolean.valueOf ignores case, so "TRUE" counts as true, while null, "yes" or "1" give false.
    if (value != null && Boolean.valueOf(value)) {
      return true;
    }
    return false;
  }
}
