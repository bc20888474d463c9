/*
 * Keeps the staging configuration, loaded from staging.xml in the application configuration
 * directory, as a volatile snapshot, and serializes changes through one reentrant write lock. Each
 * mutating method clones the snapshot and edits and, where it does so, validates the clone. save
 * then writes the clone through StagingConfigurationSource and only afterwards installs it as the
 * new snapshot, so readers do not see an edit before it is saved. Loading validates the model,
 * logs warnings and errors, and sanitizes it, saving when a repair was made. apply and applyx run
 * a ConfigurationFunction on a locked clone and save it; browse and browsex run one on the live
 * snapshot.
 */
package com.telralix.nexus.staging.internal.persist;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.CycleDetectingLockFactory;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.internal.activity.EventName;
import com.telralix.nexus.staging.internal.activity.EventSeverity;
import com.telralix.nexus.staging.persist.model.CActivity;
import com.telralix.nexus.staging.persist.model.CActivityEvent;
import com.telralix.nexus.staging.persist.model.CCondition;
import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CProperty;
import com.telralix.nexus.staging.persist.model.CRepositoryActivity;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.persist.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.configuration.validation.ValidationMessage;
import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;
import org.sonatype.nexus.configuration.ConfigurationIdGenerator;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Default {@link StagingConfiguration} implementation;
 * <p/>
 * Uses a {@link CycleDetectingLockFactory} to control access to the variable for thread safety.
 */
@Named
@Singleton
public class DefaultStagingConfiguration
    extends ComponentSupport
    implements StagingConfiguration
{
  private final StagingConfigurationValidator validator;

  private final ConfigurationIdGenerator idGenerator;

  private final StagingConfigurationSource stagingConfigurationSource;

  /**
   * Reentrant so that save can lock again while createProfile, applyx and the other mutators
   * already hold the lock; with the WARN policy, lock-ordering cycles are reported rather than
   * thrown.
   */
  private final Lock writeLock = CycleDetectingLockFactory.newInstance(CycleDetectingLockFactory.Policies.WARN).newReentrantLock(DefaultStagingConfiguration.class.getSimpleName());

  /**
   * The current model; it is replaced by reference rather than edited by the mutating methods, and
   * volatile lets the lock-free readers see the latest assignment.
   */
  private volatile Configuration configurationSnapshot;

  @Inject
  public DefaultStagingConfiguration(final ApplicationConfiguration applicationConfiguration,
                                     final StagingConfigurationValidator validator,
                                     final ConfigurationIdGenerator idGenerator)
  {
    this.validator = Preconditions.checkNotNull(validator);
    this.idGenerator = Preconditions.checkNotNull(idGenerator);
    try {
      // getCanonicalFile resolves relative path segments; its IOException is rethrown unchecked,
      // which aborts construction.
      this.stagingConfigurationSource =
          new StagingConfigurationSource(new File(applicationConfiguration.getConfigurationDirectory(),
              "staging.xml").getCanonicalFile());
    }
    catch (IOException e) {
      throw Throwables.propagate(e);
    }
    // Loading failures are only logged by loadConfiguration, so construction still succeeds and
    // the snapshot stays null.
    loadConfiguration();
  }

  @VisibleForTesting
  public DefaultStagingConfiguration(final StagingConfigurationValidator validator,
                                     final ConfigurationIdGenerator idGenerator,
                                     final StagingConfigurationSource stagingConfigurationSource,
                                     final Configuration configuration)
  {
    this.validator = validator;
    this.idGenerator = idGenerator;
    this.stagingConfigurationSource = stagingConfigurationSource;
    // Clones the given model so later changes to the caller's object do not reach this instance.
    this.configurationSnapshot = configuration.clone();
  }

  /**
   * Any failure, whether reading, parsing or validation errors, is caught and logged, leaving the
   * previous snapshot in place; warnings alone do not stop the load.
   */
  private void loadConfiguration() {
    try {
      final Configuration config = stagingConfigurationSource.load();
      ValidationResponse vr = validator.validateModel(new ValidationRequest(config));
      for (ValidationMessage message : vr.getValidationWarnings()) {
        log.warn("Validation warning: {}", message);
      }

      for (ValidationMessage message : vr.getValidationErrors()) {
        log.error("Validation error: {}", message);
      }

      if (!vr.getValidationErrors().isEmpty()) {
        throw new InvalidConfigurationException(vr);
      }

      // sanitize may already have installed the model through save; assigning here covers the case
      // with no repairs.
      configurationSnapshot = sanitize(config);
    }
    catch (Exception e) {
      log.error("Failed to load staging configuration", e);
    }
  }

  private Configuration sanitize(final Configuration config) {
    // Shared with the condition helper to record whether any repair happened; only then is the
    // model written back, so an unchanged file is not rewritten.
    final AtomicBoolean dirty = new AtomicBoolean(false);

    // remove conditions with blank values
    for (CStageRepository repository : config.getRepositories()) {
      sanitize(dirty, repository.getConditions());
      sanitize(dirty, repository.getUserConditions());
    }

    // repair unstopped activities
    for (CRepositoryActivity activities : config.getRepositoryActivities()) {
      for (CActivity activity : activities.getActivities()) {
        // An activity with no stopped time was left open. It is closed at the current time and
        // gets an error event of NOTIFY severity whose "message" property explains the repair;
        // both dates use the same millisecond value.
        if (activity.getStopped() == null) {
          log.warn("Detected unstopped activity: {} for repository: {}; repairing", activity, activities.getRepositoryId());
          dirty.set(true);

          final long now = System.currentTimeMillis();

          activity.setStopped(new Date(now));

          final CActivityEvent event = new CActivityEvent();
          event.setName(EventName.error.name());
          event.setTimestamp(new Date(now));
          event.setSeverity(EventSeverity.NOTIFY.ordinal());

          final CProperty property = new CProperty();
          property.setName("message");
          property.setValue("Activity was not stopped properly; automatically repaired");
          event.addProperty(property);

          activity.getEvents().add(event);
        }
      }
    }

    if (dirty.get()) {
      save(config);
    }

    return config;
  }

  /**
   * A null list is skipped. Conditions whose value is null, empty or whitespace are removed in
   * place through the iterator, and each removal is logged with its type.
   */
  private void sanitize(final AtomicBoolean dirty, final List<CCondition> conditions) {
    if (conditions == null) {
      return;
    }
    Iterator<CCondition> iter = conditions.iterator();
    while (iter.hasNext()) {
      CCondition condition = iter.next();
      if (StringUtils.isBlank(condition.getValue())) {
        iter.remove();
        dirty.set(true);
        log.warn("Removing repository condition with blank value: {}", condition.getType());
      }
    }
  }

  /**
   * The snapshot is replaced only after the source write succeeds; on failure the exception is
   * rethrown unchecked and the old snapshot stays current.
   */
  private void save(final Configuration config) {
    writeLock.lock();
    try {
      stagingConfigurationSource.save(config);
      configurationSnapshot = config;
    }
    catch (Exception e) {
      throw Throwables.propagate(e);
    }
    finally {
      writeLock.unlock();
    }
  }

  @VisibleForTesting
  void reload() {
    // Holding the lock keeps a reload from interleaving with a mutation.
    writeLock.lock();
    try {
      log.debug("Reloading");
      loadConfiguration();
    }
    finally {
      writeLock.unlock();
    }
  }

  //
  // Applicative settings
  //

  @Override
  public boolean isAutoStagingEnabled() {
    return configurationSnapshot.isAutoStagingEnabled();
  }

  //
  // Profiles
  //

  private StagingValidationContext createValidationContext(final Configuration configuration) {
    // Fills the context from the given configuration: every profile id and name, plus the ids of
    // profiles whose mode matches GROUP accept mode.
    StagingValidationContext context = new StagingValidationContext();
    for (CProfile profile : configuration.getProfiles()) {
      context.addProfileId(profile.getId());
      context.addProfileName(profile.getId(), profile.getName());
      if (AcceptMode.GROUP.matches(profile.getMode())) {
        context.addGroupProfileId(profile.getId());
      }
    }
    return context;
  }

  private void ensureValid(final ValidationResponse response) throws InvalidConfigurationException {
    if (!response.getValidationErrors().isEmpty()) {
      throw new InvalidConfigurationException(response);
    }
  }

  @Override
  public void createProfile(final CProfile profile) throws InvalidConfigurationException {
    writeLock.lock();
    try {
      log.debug("Adding profile: {}", profile);

      final Configuration newConfiguration = configurationSnapshot.clone();

      // The id is set on the caller's object before validation, so the caller's profile keeps the
      // new id even if validation then fails.
      profile.setId(idGenerator.generateId());

      final StagingValidationContext ctx = createValidationContext(newConfiguration);

      final List<String> order = Lists.newArrayList(newConfiguration.getProfileOrder());
      // The proposed order has the new id appended and is validated as well; any error throws
      // InvalidConfigurationException before anything is added or saved.
      order.add(profile.getId());

      ValidationResponse vr = validator.validateProfile(ctx, profile, false);
      ensureValid(vr);
      vr = validator.validateProfileOrder(ctx, order);
      ensureValid(vr);

      newConfiguration.addProfile(profile);
      newConfiguration.addProfileOrder(profile.getId());
      save(newConfiguration);
    }
    finally {
      writeLock.unlock();
    }
  }

  @Override
  public void deleteProfile(final String id) {
    writeLock.lock();
    try {
      log.debug("Delete profile: {}", id);
      final Configuration newConfiguration = configurationSnapshot.clone();
      for (CProfile profile : newConfiguration.getProfiles()) {
        // Removes both the profile and its order entry, then breaks so iteration does not continue
        // over the changed list; an unknown id saves nothing.
        if (profile.getId().equals(id)) {
          newConfiguration.removeProfileOrder(id);
          newConfiguration.removeProfile(profile);
          save(newConfiguration);
          break;
        }
      }
    }
    finally {
      writeLock.unlock();
    }
  }

  @Override
  public List<CProfile> listProfiles() {
    // Reads the current snapshot without taking the lock.
    return configurationSnapshot.getProfiles();
  }

  @Override
  public CProfile readProfile(final String id) {
    for (CProfile profile : configurationSnapshot.getProfiles()) {
      if (profile.getId().equals(id)) {
        return profile;
      }
    }
    return null;
  }

  @Override
  public void updateProfile(final CProfile profile) throws InvalidConfigurationException {
    writeLock.lock();
    try {
      log.debug("Updating profile: {}", profile);

      final Configuration newConfiguration = configurationSnapshot.clone();

      // Validated in update mode against the profiles already present.
      ValidationResponse vr = validator.validateProfile(createValidationContext(newConfiguration), profile, true);
      ensureValid(vr);

      boolean stored = false;
      CProfile storedProfile;
      Iterator<CProfile> it = newConfiguration.getProfiles().iterator();
      while (it.hasNext()) {
        storedProfile = it.next();
        if (storedProfile.getId().equals(profile.getId())) {
          it.remove();
          // Carries over the stored repositoryIdSequence, so the incoming profile cannot reset it;
          // if no stored profile has this id, nothing is saved.
          profile.setRepositoryIdSequence(storedProfile.getRepositoryIdSequence());
          stored = true;
          break;
        }
      }
      if (stored) {
        newConfiguration.addProfile(profile);
        save(newConfiguration);
      }
    }
    finally {
      writeLock.unlock();
    }
  }

  @Override
  public List<String> listProfileOrder() {
    return configurationSnapshot.getProfileOrder();
  }

  @Override
  public void setProfileOrder(final List<String> order) throws InvalidConfigurationException {
    writeLock.lock();
    try {
      log.debug("Setting profile order: {}", order);
      final Configuration newConfiguration = configurationSnapshot.clone();

      // The whole order is validated against the profiles of the current snapshot and then
      // replaces the stored order.
      ValidationResponse vr = validator.validateProfileOrder(createValidationContext(newConfiguration), order);
      ensureValid(vr);

      newConfiguration.setProfileOrder(order);
      save(newConfiguration);
    }
    finally {
      writeLock.unlock();
    }
  }

  //
  // Rule sets
  //

  @Override
  public void createRuleSet(final CStagingRuleSet ruleSet) {
    writeLock.lock();
    try {
      log.debug("Create rule-set: {}", ruleSet);
      final Configuration newConfiguration = configurationSnapshot.clone();

      // A new id is assigned to the caller's object, and the rule set is saved without validation.
      ruleSet.setId(idGenerator.generateId());

      newConfiguration.addRuleSet(ruleSet);
      save(newConfiguration);
    }
    finally {
      writeLock.unlock();
    }
  }

  @Override
  public void deleteRuleSet(final String id) {
    writeLock.lock();
    try {
      log.debug("Deleting rule-set: {}", id);
      final Configuration newConfiguration = configurationSnapshot.clone();
      for (CStagingRuleSet ruleSet : newConfiguration.getRuleSets()) {
        // Only the first rule set with this id is removed; an unknown id saves nothing.
        if (ruleSet.getId().equals(id)) {
          newConfiguration.removeRuleSet(ruleSet);
          save(newConfiguration);
          break;
        }
      }
    }
    finally {
      writeLock.unlock();
    }
  }

  @Override
  public List<CStagingRuleSet> listRuleSets() {
    return configurationSnapshot.getRuleSets();
  }

  @Override
  public CStagingRuleSet readRuleSet(final String id) {
    for (CStagingRuleSet ruleSet : configurationSnapshot.getRuleSets()) {
      if (ruleSet.getId().equals(id)) {
        return ruleSet;
      }
    }

    return null;
  }

  @Override
  public void updateRuleSet(final CStagingRuleSet ruleSet) {
    Preconditions.checkNotNull(ruleSet);

    writeLock.lock();
    try {
      log.debug("Updating rule-set: {}", ruleSet);
      final Configuration newConfiguration = configurationSnapshot.clone();

      // TODO: validate

      boolean stored = false;
      CStagingRuleSet storedRuleSet;
      Iterator<CStagingRuleSet> it = newConfiguration.getRuleSets().iterator();
      while (it.hasNext()) {
        storedRuleSet = it.next();
        // Replaces the stored rule set with the same id; when none exists, nothing is saved.
        if (storedRuleSet.getId().equals(ruleSet.getId())) {
          it.remove();
          stored = true;
          break;
        }
      }
      if (stored) {
        newConfiguration.addRuleSet(ruleSet);
        save(newConfiguration);
      }
    }
    finally {
      writeLock.unlock();
    }
  }

  //
  // Application
  //

  @Override
  public <T> T apply(final ConfigurationFunction<T> function) {
    Preconditions.checkNotNull(function);
    try {
      return applyx(function);
    }
    catch (Exception e) {
      // Checked exceptions from applyx, including those thrown by the function, are rethrown
      // unchecked.
      throw Throwables.propagate(e);
    }
  }

  @Override
  public <T> T applyx(final ConfigurationFunction<T> function) throws Exception{
    Preconditions.checkNotNull(function);
    writeLock.lock();
    try {
      log.trace("Applying function: {}", function);
      final Configuration newConfiguration = configurationSnapshot.clone();
      // The function edits a clone under the lock; if it throws, save is skipped and the snapshot
      // keeps its previous contents.
      final T result = function.apply(newConfiguration);
      save(newConfiguration);
      return result;
    }
    finally {
      writeLock.unlock();
    }
  }

  @Override
  public <T> T browse(final ConfigurationFunction<T> function) {
    Preconditions.checkNotNull(function);
    try {
      return browsex(function);
    }
    catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public <T> T browsex(final ConfigurationFunction<T> function) throws Exception {
    Preconditions.checkNotNull(function);
    log.trace("Browsing function: {}", function);
    // Runs on the live snapshot with no clone, lock or save; anything the function changes is
    // applied to the in-memory snapshot and is not written here.
    return function.apply(configurationSnapshot);
  }

}
