/*
 * Collects profile ids, names, an id-to-name map and group profile ids while a configuration is
 * being validated, so that later checks can detect duplicates. The getters return the live sets,
 * and the add methods ignore null or empty values.
 */
package com.telralix.nexus.staging.internal.persist;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.configuration.validation.ValidationContext;

/**
 * Staging Validation context
 * 
 */
public class StagingValidationContext
    implements ValidationContext
{
  private Set<String> profileIds = Sets.newHashSet();
  private Set<String> profileNames = Sets.newHashSet();
  /**
   * Keeps only the latest name for each id, while profileNames keeps every name ever added.
   */
  private Map<String, String> profileIdsToNames = Maps.newHashMap();
  private Set<String> groupProfileIds = Sets.newHashSet();
  
  public Set<String> getProfileIds() {
    return profileIds;
  }
  
  public Set<String> getGroupProfileIds() {
    return groupProfileIds;
  }
  
  public Set<String> getProfileNames() {
    return profileNames;
  }
  
  public void addProfileId(String profileId) {
    if (StringUtils.isNotEmpty(profileId)) {
      this.profileIds.add(profileId);
    }
  }
  
  public void addGroupProfileId(String groupProfileId) {
    if (StringUtils.isNotEmpty(groupProfileId)) {
      this.groupProfileIds.add(groupProfileId);
    }
  }
  
  public void addProfileName(String profileId, String profileName) {
    if (StringUtils.isNotEmpty(profileId) && StringUtils.isNotEmpty(profileName)) {
      this.profileNames.add(profileName);
      this.profileIdsToNames.put(profileId, profileName);
    }
  }
  
  /**
   * Scans every mapping except the profile's own: with {p1→"A", p2→"B"}, ("p1","A") is false and
   * ("p1","B") is true.
   */
  public boolean isProfileNameInUse(String profileId, String profileName) {
    for (String id : profileIdsToNames.keySet()) {
      // skip the profile itself
      if (!id.equals(profileId)) {
        // another profile already uses this name
        if (this.profileIdsToNames.get(id).equals(profileName)) {
          return true;
        }
      }
    }
    return false;
  }
}
