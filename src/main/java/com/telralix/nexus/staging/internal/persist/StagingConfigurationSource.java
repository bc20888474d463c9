/*
 * Loads and saves the staging configuration XML file and brings older files up to the current
 * 2.8.0 model. load either creates, saves and returns a fresh default configuration when the file
 * is absent, or reads the file through ModelloUtils. Each upgrader is declared with a source and
 * target version, and ModelloUtils is given the versioned reader plus upgraders for 1.0.7→1.0.8,
 * 1.0.8→1.1.0, 1.1.0→1.1.1 and 1.1.1→2.8.0. Every upgrader parses the old-version XML, converts it
 * into the next model and writes it out again. save always writes through a writer that stamps
 * 2.8.0 onto the model.
 */
package com.telralix.nexus.staging.internal.persist;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.persist.model.Configuration;
import com.telralix.nexus.staging.persist.model.v1_0_8.CCondition;
import com.telralix.nexus.staging.persist.model.v1_0_8.CProfile;
import com.telralix.nexus.staging.persist.model.v1_0_8.CStageRepository;
import com.telralix.nexus.staging.persist.model.v1_0_8.io.xpp3.NexusStagingXpp3Writer;
import com.telralix.nexus.staging.persist.model.v1_0_8.upgrade.BasicVersionUpgrade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.configuration.ModelUtils;
import org.sonatype.nexus.configuration.ModelloUtils;
import org.sonatype.sisu.goodies.common.Loggers;

/**
 * Handles staging configuration storage.
 */
public class StagingConfigurationSource
{
  private static final Logger log = Loggers.getLogger(StagingConfigurationSource.class);
  
  /**
   * The one file both read and written; the constructor rejects null.
   */
  private final File configurationFile;

  public StagingConfigurationSource(final File configurationFile) {
    this.configurationFile = Preconditions.checkNotNull(configurationFile);
  }

  public Configuration load() throws InvalidConfigurationException, IOException {
    // When the file is missing, a default configuration is written at once, so the file exists
    // after the first load.
    if (!configurationFile.exists()) {
      log.debug("Creating initial configuration: {}", configurationFile);
      return createDefaultConfiguration();
    }
    else {
      log.debug("Loading configuration: {}", configurationFile);
      try {
        // "2.8.0" is the target version; the reader reports the file's own version, and the
        // upgraders cover each step from 1.0.7 up to 2.8.0.
        return ModelloUtils.load("2.8.0", configurationFile, stagingModelReader,
            stagingModel107To108Upgrader, stagingModel108To110Upgrader, stagingModel110To111Upgrader,
            stagingModel111To280Upgrader);
      }
      catch (ModelUtils.CorruptModelException e) {
        // A corrupt model is turned into InvalidConfigurationException, so callers handle bad XML
        // the same way as other invalid configuration.
        throw new InvalidConfigurationException(
            "Invalid staging.xml configuration; unable to proceed. contact support@vendor.example", e);
      }
    }
  }

  public void save(final Configuration config) throws IOException {
    log.debug("Saving configuration: {}", configurationFile);
    // The writer stamps version 2.8.0 onto the passed object before writing, so the caller's
    // Configuration is changed too.
    ModelloUtils.save(config, configurationFile, stagingModelWriter);
  }

  // Private bits

  private static class StagingModelReader
      extends ModelloUtils.ModelloModelReader<Configuration>
      implements ModelUtils.Versioned
  {
    /**
     * Reads the model version from the element named "version" without parsing the whole model;
     * this is what picks the upgrade steps.
     */
    private final ModelloUtils.VersionedInFieldXmlModelloModelHelper versionHelper = new ModelloUtils.VersionedInFieldXmlModelloModelHelper(
        "version");

    private final com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Reader modelloReader = new com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Reader();

    @Override
    public Configuration doRead(final Reader reader) throws IOException, XmlPullParserException {
      return modelloReader.read(reader);
    }

    public String readVersion(InputStream inputStream) throws IOException, ModelUtils.CorruptModelException {
      return versionHelper.readVersion(inputStream);
    }
  }

  private static class StagingModelWriter
      extends ModelloUtils.ModelloModelWriter<Configuration>
  {
    private final com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Writer modelloWriter = new com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Writer();

    /**
     * The version is set before writing, so a saved file always loads as current and never goes
     * through the upgraders.
     */
    @Override
    public void write(Writer writer, Configuration configuration) throws IOException {
      // force current model version on write
      configuration.setVersion("2.8.0");
      modelloWriter.write(writer, configuration);
    }
  }

  /**
   * These instance fields are set during construction, before load or save can run, even though
   * they are declared below the methods.
   */
  private final StagingModelReader stagingModelReader = new StagingModelReader();

  private final StagingModelWriter stagingModelWriter = new StagingModelWriter();

  private final StagingModel107To108Upgrader stagingModel107To108Upgrader = new StagingModel107To108Upgrader();

  private final StagingModel108To110Upgrader stagingModel108To110Upgrader = new StagingModel108To110Upgrader();

  private final StagingModel110To111Upgrader stagingModel110To111Upgrader = new StagingModel110To111Upgrader();

  private final StagingModel111To280Upgrader stagingModel111To280Upgrader = new StagingModel111To280Upgrader();

  private static class StagingModel107To108Upgrader
      extends ModelloUtils.ModelloModelUpgrader
  {
    protected StagingModel107To108Upgrader() {
      // The two strings are the version this step accepts and the version it produces.
      super("1.0.7", "1.0.8");
    }

    @Override
    public void doUpgrade(final Reader reader, final Writer writer) throws IOException, XmlPullParserException {
      // Parses with the 1.0.7 reader, converts to the 1.0.8 model, stamps the target version and
      // writes the result as 1.0.8 XML.
      com.telralix.nexus.staging.persist.model.v1_0_7.Configuration old = new com.telralix.nexus.staging.persist.model.v1_0_7.io.xpp3.NexusStagingXpp3Reader().read(reader);
      com.telralix.nexus.staging.persist.model.v1_0_8.Configuration conf = new BasicVersionUpgrade().upgradeConfiguration(old);
      conf.setVersion(toVersion());
      NexusStagingXpp3Writer newWriter =  new NexusStagingXpp3Writer();
      newWriter.write(writer, conf);
    }
  }

  private static class StagingModel108To110Upgrader
      extends ModelloUtils.ModelloModelUpgrader
  {
    protected StagingModel108To110Upgrader() {
      super("1.0.8", "1.1.0");
    }

    @Override
    public void doUpgrade(final Reader reader, final Writer writer) throws IOException, XmlPullParserException {
      com.telralix.nexus.staging.persist.model.v1_0_8.Configuration old = new com.telralix.nexus.staging.persist.model.v1_0_8.io.xpp3.NexusStagingXpp3Reader().read(reader);
      com.telralix.nexus.staging.persist.model.v1_1_0.Configuration conf = new com.telralix.nexus.staging.persist.model.v1_1_0.upgrade.BasicVersionUpgrade().upgradeConfiguration(old);
      conf.setVersion(toVersion());

      // The unqualified CProfile, CStageRepository and CCondition here are the 1.0.8 types, as
      // imported; the 1.1.0 types are written out in full.
      for (CProfile oldProfile : old.getProfiles()) {
        boolean groupProfile = AcceptMode.GROUP.matches(oldProfile.getMode());

        convertStatePoolsIntoStateFlag(conf, oldProfile, oldProfile.getStagingRepositories(), RepositoryState.open);
        // Staged repositories become "group" in group-mode profiles and "closed" otherwise, so the
        // old per-profile lists turn into one state flag for each repository.
        convertStatePoolsIntoStateFlag(conf, oldProfile, oldProfile.getStagedRepositories(),
            groupProfile ? RepositoryState.group : RepositoryState.closed);
        // Repositories from the grouped list are marked as promoted.
        convertStatePoolsIntoStateFlag(conf, oldProfile, oldProfile.getGroupedRepositories(), RepositoryState.promoted);
      }

      com.telralix.nexus.staging.persist.model.v1_1_0.io.xpp3.NexusStagingXpp3Writer newWriter = new com.telralix.nexus.staging.persist.model.v1_1_0.io.xpp3.NexusStagingXpp3Writer();
      newWriter.write(writer, conf);
    }

    /**
     * Each repository from one old pool is copied into a new 1.1.0 repository, tagged with the
     * state name and the id of the profile that owned it, and added to the top-level repository
     * list.
     */
    private void convertStatePoolsIntoStateFlag(final com.telralix.nexus.staging.persist.model.v1_1_0.Configuration newConfiguration,
        final CProfile oldProfile,
        final List<CStageRepository> sources,
        final RepositoryState newState)
    {
      for (CStageRepository repository : sources) {
        com.telralix.nexus.staging.persist.model.v1_1_0.CStageRepository target = convert(repository);
        target.setState(newState.name());
        target.setProfileId(oldProfile.getId());
        newConfiguration.addRepository(target);
      }
    }

    /**
     * Timestamps of zero or less mean "not set": 0 becomes null, while 1000 becomes a Date one
     * second after the epoch.
     */
    private Date convertDate(final long source) {
      if (source > 0) {
        return new Date(source);
      }
      return null;
    }

    /**
     * The new updated date is taken from the old closed timestamp; other fields are copied across
     * one to one.
     */
    private com.telralix.nexus.staging.persist.model.v1_1_0.CStageRepository convert(final CStageRepository source) {
      com.telralix.nexus.staging.persist.model.v1_1_0.CStageRepository target = new com.telralix.nexus.staging.persist.model.v1_1_0.CStageRepository();
      target.setId(source.getId());
      target.setConditions(convert(source.getConditions()));
      target.setUserConditions(convert(source.getUserConditions()));
      target.setExplicitlyCreated(source.isExplicitlyCreated());
      target.setDescription(source.getDescription());
      target.setParentId(source.getParentId());
      target.setCreated(convertDate(source.getCreated()));
      target.setUpdated(convertDate(source.getClosed()));
      return target;
    }

    /**
     * Copies conditions one by one in their original order into a list sized to match the source.
     */
    private List<com.telralix.nexus.staging.persist.model.v1_1_0.CCondition> convert(final List<CCondition> sources) {
      List<com.telralix.nexus.staging.persist.model.v1_1_0.CCondition> target = Lists
          .newArrayListWithCapacity(sources.size());
      for (CCondition item : sources) {
        target.add(convert(item));
      }
      return target;
    }

    private com.telralix.nexus.staging.persist.model.v1_1_0.CCondition convert(final CCondition source) {
      com.telralix.nexus.staging.persist.model.v1_1_0.CCondition target = new com.telralix.nexus.staging.persist.model.v1_1_0.CCondition();
      target.setType(source.getType());
      target.setValue(source.getValue());
      return target;
    }
  }

  private static class StagingModel110To111Upgrader
      extends ModelloUtils.ModelloModelUpgrader
  {
    protected StagingModel110To111Upgrader() {
      super("1.1.0", "1.1.1");
    }

    @Override
    public void doUpgrade(final Reader reader, final Writer writer) throws IOException, XmlPullParserException {
      com.telralix.nexus.staging.persist.model.v1_1_0.Configuration old = new com.telralix.nexus.staging.persist.model.v1_1_0.io.xpp3.NexusStagingXpp3Reader().read(reader);
      // Only a structural conversion and a version stamp; no repository or profile data is
      // reshaped in this step.
      com.telralix.nexus.staging.persist.model.v1_1_1.Configuration conf = new com.telralix.nexus.staging.persist.model.v1_1_1.upgrade.BasicVersionUpgrade().upgradeConfiguration(old);
      conf.setVersion(toVersion());

      com.telralix.nexus.staging.persist.model.v1_1_1.io.xpp3.NexusStagingXpp3Writer newWriter = new com.telralix.nexus.staging.persist.model.v1_1_1.io.xpp3.NexusStagingXpp3Writer();
      newWriter.write(writer, conf);
    }
  }

  private static class StagingModel111To280Upgrader
      extends ModelloUtils.ModelloModelUpgrader
  {
    protected StagingModel111To280Upgrader() {
      super("1.1.1", "2.8.0");
    }

    @Override
    public void doUpgrade(Reader reader, Writer writer) throws IOException, XmlPullParserException {
      // The 1.1.1 file is readable by the current reader, so this step only changes the version
      // field and writes the model back.
      Configuration configuration = new com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Reader().read(reader);
      configuration.setVersion(toVersion());
      new com.telralix.nexus.staging.persist.model.io.xpp3.NexusStagingXpp3Writer().write(writer, configuration);

    }
  }

  /**
   * Creates an empty model at the current version and persists it before returning, so a failed
   * write surfaces as IOException from load.
   */
  private Configuration createDefaultConfiguration() throws IOException {
    final Configuration config = new Configuration();
    config.setVersion("2.8.0");
    save(config);
    return config;
  }
}
