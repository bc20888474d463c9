/*
 * Opens one staging repository per run. A caller first sets the profile and the deploy request
 * through chained setters; the description and the explicit flag are optional. prepare then checks
 * the licence and both required fields before doCall runs. doCall builds the repository record and
 * splits the request's matched properties into creator conditions and user conditions. It then
 * creates the repository through the staging repository manager, adds the record to the staging
 * configuration, records an open activity with one repositoryCreated event, and posts a created
 * event.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.collect.Sets;
import com.telralix.nexus.staging.DeployRequest;
import com.telralix.nexus.staging.events.StagingRepositoryCreatedEvent;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.internal.activity.ActivityManager;
import com.telralix.nexus.staging.internal.activity.ActivityName;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.persist.ConfigurationFunctionSupport;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.sonatype.nexus.auth.ClientInfo;

import static com.google.common.base.Preconditions.checkState;

/**
 * Opens a staging repository for a deploy request: creates it from the profile's template and records
 * it as open with the conditions of its creator (ip, userId, userAgent and the profile's condition
 * types) and the request's other properties as user conditions.
 */
@Named
public class RepositoryOpenTask
    extends RepositoryTaskSupport<CStageRepository>
{
  private CProfile profile;

  private DeployRequest deployRequest;

  private String description;

  /**
   * Stored on the record as explicitlyCreated; false unless set.
   */
  private boolean explicit;

  /**
   * Each setter returns this, so a caller can chain them before prepare.
   */
  public RepositoryOpenTask setProfile(final CProfile profile) {
    this.profile = profile;
    return this;
  }

  public RepositoryOpenTask setDeployRequest(final DeployRequest deployRequest) {
    this.deployRequest = deployRequest;
    return this;
  }

  public RepositoryOpenTask setDescription(final String description) {
    this.description = description;
    return this;
  }

  public RepositoryOpenTask setExplicit(final boolean explicit) {
    this.explicit = explicit;
    return this;
  }

  @Override
  public String getTaskDescription() {
    // Also works before setProfile, printing null as the profile id.
    return String.format("Opening staging repository for profile: %s", profile == null ? null : profile.getId());
  }

  /**
   * Opening is called right after its preparation, on the same thread, so the licence is checked once, here.
   */
  @Override
  public void prepare() throws Exception {
    ensureLicenseValid();
    // These checks throw IllegalStateException, so prepared() is reached only when both fields are
    // set, and doCall never reads a missing profile.
    checkState(profile != null, "Missing: profile");
    checkState(deployRequest != null, "Missing: deployRequest");
    prepared();
  }

  @Override
  protected CStageRepository doCall() throws Exception {
    final CStageRepository repository = new CStageRepository();
    // The id comes from the id builder for this profile, so each open asks for a fresh one.
    repository.setId(getIdBuilder().nextId(profile.getId()));
    repository.setProfileId(profile.getId());
    repositoryState(repository, RepositoryState.open);
    repository.setDescription(description);
    repository.setExplicitlyCreated(explicit);
    // One Date is used for both fields, so created and updated are equal on a new record.
    final Date now = new Date();
    repository.setCreated(now);
    repository.setUpdated(now);

    // Creator conditions are the three fixed keys plus every condition type the profile defines.
    // The HashSet drops duplicates, so a profile condition of type ip adds nothing.
    final Set<String> conditionTypes = Sets.newHashSet("ip", "userId", "userAgent");
    for (CCondition condition : profile.getConditions()) {
      conditionTypes.add(condition.getType());
    }
    // For example, with properties ip, userId, userAgent and buildNumber and a profile with no
    // conditions, the first three become conditions and buildNumber becomes a user condition.
    for (Map.Entry<String, String> entry : deployRequest.getMatchedProperties().entrySet()) {
      final CCondition condition = new CCondition();
      condition.setType(entry.getKey());
      condition.setValue(entry.getValue());
      if (conditionTypes.contains(entry.getKey())) {
        repository.addCondition(condition);
      }
      else {
        repository.getUserConditions().add(condition);
      }
    }

    log.debug("Opening: {}", repository.getId());
    // The repository is created before its record enters the configuration. If creation throws,
    // the configuration is left unchanged and no activity or event follows.
    getStagingRepositoryManager().createCurrentRepositoryForProfile(profile, repository);
    // The record is added inside a configuration function, whose doApply works on config.
    getStagingConfiguration().applyx(new ConfigurationFunctionSupport<Object>()
    {
      @Override
      protected Object doApply() {
        config.addRepository(repository);
        return null;
      }
    });

    // the creator is the request's client
    final Map<String, String> properties = deployRequest.getMatchedProperties();
    // A missing key gives null, so the creator ClientInfo may hold null fields.
    final ClientInfo creator = new ClientInfo(properties.get("userId"), properties.get("ip"),
        properties.get("userAgent"));
    // The activity starts only once the repository exists and stops right after its single event.
    final ActivityManager.ActivityRecorder activity =
        getActivityManager().start(repository.getId(), ActivityName.open, creator);
    activity.event(EventName.repositoryCreated).property("id", repository.getId()).build();
    activity.stop();

    getEventBus().post(new StagingRepositoryCreatedEvent(this, profile, repository.getId(), false));
    return repository;
  }
}
