package com.telralix.nexus.staging.persist.model.v1_1_0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging suite configuration.
 */
public class Configuration
    implements org.sonatype.configuration.Configuration, Serializable, Cloneable
{

  /**
   * Staging configuration version.
   */
  private String version = MODEL_VERSION;

  /**
   * Flag to globally enable "auto-staging" of staging profiles.
   */
  private boolean autoStagingEnabled = true;

  /**
   * Staging profiles.
   */
  private List<CProfile> profiles;

  /**
   * An ordered list of profile order, that is used to sort profiles prior their usage. This is used when multiple
   * profiles deemed (techically) to be selected as "matching", due to profile matching rules: profile selected is
   * profile that is listed on first position in this list if sorted by this ascending list of profile IDs.
   */
  private List<String> profileOrder;

  /**
   * Available Staging Rule Sets.
   */
  private List<CStagingRuleSet> ruleSets;

  /**
   * Dynamically added repositories (Proxy/Group).
   */
  private List<CStageRepository> repositories;

  /**
   * Repository activity.
   */
  private List<CRepositoryActivity> repositoryActivities;

  private String modelEncoding = "UTF-8";

  /**
   * This is the local, model version of Configuration.
   */
  public static final String MODEL_VERSION = "1.1.0";

  /**
   * Special repository-ref postfix, used when required to make difference between repository-ref to select or specify
   * no promotion.
   */
  public static final String NO_PROMOTION_REPO = "_NONE_";

  /**
   * Defaults are: version is MODEL_VERSION, auto-staging is on and encoding is UTF-8. Every list
   * stays null until its getter or adder first runs.
   */
  public Configuration()
  {
  }

  public void addProfile( CProfile cProfile )
  {
    getProfiles().add( cProfile );
  }

  /**
   * Appends at the end, so the new id ranks after every id already listed when profiles are
   * sorted by this order.
   */
  public void addProfileOrder( String profileId )
  {
    getProfileOrder().add( profileId );
  }

  public void addRepository( CStageRepository cStageRepository )
  {
    getRepositories().add( cStageRepository );
  }

  public void addRepositoryActivity( CRepositoryActivity cRepositoryActivity )
  {
    getRepositoryActivities().add( cRepositoryActivity );
  }

  public void addRuleSet( CStagingRuleSet cStagingRuleSet )
  {
    getRuleSets().add( cStagingRuleSet );
  }

  /**
   * Each non-null list gets a new list in the copy. Profiles, rule sets, repositories and
   * repository activities are cloned one by one. Profile order entries are strings and are shared.
   * A null list stays null, and scalar fields come over through super.clone().
   */
  public Configuration clone()
  {
    try
    {
      final Configuration result = (Configuration) super.clone();

      if ( this.profiles != null )
      {
        result.profiles = new ArrayList<CProfile>();
        for ( CProfile profile : this.profiles )
        {
          result.profiles.add( profile.clone() );
        }
      }
      if ( this.profileOrder != null )
      {
        result.profileOrder = new ArrayList<String>();
        result.profileOrder.addAll( this.profileOrder );
      }
      if ( this.ruleSets != null )
      {
        result.ruleSets = new ArrayList<CStagingRuleSet>();
        for ( CStagingRuleSet cStagingRuleSet : this.ruleSets )
        {
          result.ruleSets.add( cStagingRuleSet.clone() );
        }
      }
      if ( this.repositories != null )
      {
        result.repositories = new ArrayList<CStageRepository>();
        for ( CStageRepository cStageRepository : this.repositories )
        {
          result.repositories.add( cStageRepository.clone() );
        }
      }
      if ( this.repositoryActivities != null )
      {
        result.repositoryActivities = new ArrayList<CRepositoryActivity>();
        for ( CRepositoryActivity repositoryActivity : this.repositoryActivities )
        {
          result.repositoryActivities.add( repositoryActivity.clone() );
        }
      }

      return result;
    }
    catch ( Exception e )
    {
      // Cloning failures come out as an unchecked exception, with the original as the cause.
      throw (RuntimeException) new UnsupportedOperationException( getClass().getName() + " does not support clone()" )
          .initCause( e );
    }
  }

  public String getModelEncoding()
  {
    return modelEncoding;
  }

  /**
   * These getters all create an empty list on first call, so they never return null. They return
   * the live list, so adding or removing through it changes this configuration.
   */
  public List<String> getProfileOrder()
  {
    if ( profileOrder == null )
    {
      profileOrder = new ArrayList<String>();
    }

    return profileOrder;
  }

  public List<CProfile> getProfiles()
  {
    if ( profiles == null )
    {
      profiles = new ArrayList<CProfile>();
    }

    return profiles;
  }

  public List<CStageRepository> getRepositories()
  {
    if ( repositories == null )
    {
      repositories = new ArrayList<CStageRepository>();
    }

    return repositories;
  }

  public List<CRepositoryActivity> getRepositoryActivities()
  {
    if ( repositoryActivities == null )
    {
      repositoryActivities = new ArrayList<CRepositoryActivity>();
    }

    return repositoryActivities;
  }

  public List<CStagingRuleSet> getRuleSets()
  {
    if ( ruleSets == null )
    {
      ruleSets = new ArrayList<CStagingRuleSet>();
    }

    return ruleSets;
  }

  public String getVersion()
  {
    return version;
  }

  public boolean isAutoStagingEnabled()
  {
    return autoStagingEnabled;
  }

  public void removeProfile( CProfile cProfile )
  {
    getProfiles().remove( cProfile );
  }

  public void removeProfileOrder( String profileId )
  {
    // Removes only the first entry equal to the id. Any later duplicates stay in the order.
    getProfileOrder().remove( profileId );
  }

  public void removeRepository( CStageRepository cStageRepository )
  {
    getRepositories().remove( cStageRepository );
  }

  public void removeRepositoryActivity( CRepositoryActivity cRepositoryActivity )
  {
    getRepositoryActivities().remove( cRepositoryActivity );
  }

  public void removeRuleSet( CStagingRuleSet cStagingRuleSet )
  {
    getRuleSets().remove( cStagingRuleSet );
  }

  public void setAutoStagingEnabled( boolean autoStagingEnabled )
  {
    this.autoStagingEnabled = autoStagingEnabled;
  }

  public void setModelEncoding( String modelEncoding )
  {
    this.modelEncoding = modelEncoding;
  }

  /**
   * Setters keep the given list itself without copying, so later changes by the caller show
   * through here. Passing null makes the next getter call start a new empty list.
   */
  public void setProfileOrder( List<String> profileOrder )
  {
    this.profileOrder = profileOrder;
  }

  public void setProfiles( List<CProfile> profiles )
  {
    this.profiles = profiles;
  }

  public void setRepositories( List<CStageRepository> repositories )
  {
    this.repositories = repositories;
  }

  public void setRepositoryActivities( List<CRepositoryActivity> repositoryActivities )
  {
    this.repositoryActivities = repositoryActivities;
  }

  public void setRuleSets( List<CStagingRuleSet> ruleSets )
  {
    this.ruleSets = ruleSets;
  }

  public void setVersion( String version )
  {
    this.version = version;
  }
}
