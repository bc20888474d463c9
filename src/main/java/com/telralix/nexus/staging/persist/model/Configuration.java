package com.telralix.nexus.staging.persist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This the Nexus Staging configuration holder.
 */
@SuppressWarnings("serial")
public class Configuration implements org.sonatype.configuration.Configuration, Serializable, Cloneable
{
    public static final String MODEL_VERSION = "2.8.0";

    public static final String NO_PROMOTION_REPO = "_NONE_";

    /**
     * New configurations start at MODEL_VERSION. A loaded one may carry another value through
     * setVersion.
     */
    private String version = MODEL_VERSION;

    /**
     * Automatic staging is on unless explicitly disabled.
     */
    private boolean autoStagingEnabled = true;

    private List<CProfile> profiles;

    /**
     * Profile ids kept separately from the profiles list. addProfile and removeProfile do not
     * update this order, so callers must keep both in step.
     */
    private List<String> profileOrder;

    private List<CStagingRuleSet> ruleSets;

    private List<CStageRepository> repositories;

    private List<CRepositoryActivity> repositoryActivities;

    /**
     * Field modelEncoding.
     */
    private String modelEncoding = "UTF-8";

    // ----------------------------------------------------------------------
    // wrappers for MODEL
    // ----------------------------------------------------------------------

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param profile
     */
    public void addProfile( CProfile profile )
    {
        getProfiles().add( profile );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param profileId
     */
    public void addProfileOrder( String profileId )
    {
        getProfileOrder().add( profileId );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param repository
     */
    public void addRepository( CStageRepository repository )
    {
        getRepositories().add( repository );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param activity
     */
    public void addRepositoryActivity( CRepositoryActivity activity )
    {
        getRepositoryActivities().add( activity );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param ruleSet
     */
    public void addRuleSet( CStagingRuleSet ruleSet )
    {
        getRuleSets().add( ruleSet );
    }

    // ----------------------------------------------------------------------
    // java.lang.Object Overrides
    // ----------------------------------------------------------------------

    public Configuration clone()
    {
        try
        {
            // super.clone() copies version, encoding and the auto-staging flag by value. Every
            // list below is then replaced with an independent copy.
            Configuration result = (Configuration) super.clone();

            if (profiles != null)
            {
                result.profiles = new ArrayList<CProfile>();
                for (CProfile o: profiles)
                {
                    // Each profile is cloned in turn, so its own lists are copied too and the two
                    // configurations can be edited separately.
                    result.profiles.add(o.clone());
                }
            }

            if (profileOrder != null)
            {
                result.profileOrder = new ArrayList<String>();
                // Ids are immutable strings, so a new list with the same elements is enough.
                result.profileOrder.addAll(profileOrder);
            }

            if (ruleSets != null)
            {
                result.ruleSets = new ArrayList<CStagingRuleSet>();
                for (CStagingRuleSet o: ruleSets)
                {
                    result.ruleSets.add(o.clone());
                }
            }

            if (repositories != null)
            {
                result.repositories = new ArrayList<CStageRepository>();
                for (CStageRepository o: repositories)
                {
                    result.repositories.add(o.clone());
                }
            }

            if (repositoryActivities != null)
            {
                result.repositoryActivities = new ArrayList<CRepositoryActivity>();
                for (CRepositoryActivity o: repositoryActivities)
                {
                    result.repositoryActivities.add(o.clone());
                }
            }

            return result;
        }
        catch (Exception ex)
        {
            // Any clone failure surfaces as an unchecked UnsupportedOperationException carrying
            // the original cause.
            throw (RuntimeException) new UnsupportedOperationException(getClass().getName()
                                                                       + " does not support clone()").initCause(ex);
        }
    }

    /**
     * Get the name of the global setting encoding.
     *
     * @return String
     */
    public String getModelEncoding()
    {
        return modelEncoding;
    }

    /**
     * Return named set.
     */
    public List<String> getProfileOrder()
    {
        // Lists are created on first access, so getters never return null and callers may add to
        // the result directly.
        if (profileOrder == null)
        {
            profileOrder = new ArrayList<String>();
        }

        return profileOrder;
    }

    /**
     * Return named set.
     */
    public List<CProfile> getProfiles()
    {
        if (profiles == null)
        {
            profiles = new ArrayList<CProfile>();
        }

        return profiles;
    }

    /**
     * Return named set.
     */
    public List<CStageRepository> getRepositories()
    {
        if (repositories == null)
        {
            repositories = new ArrayList<CStageRepository>();
        }

        return repositories;
    }

    /**
     * Return named set.
     */
    public List<CRepositoryActivity> getRepositoryActivities()
    {
        if (repositoryActivities == null)
        {
            repositoryActivities = new ArrayList<CRepositoryActivity>();
        }

        return repositoryActivities;
    }

    /**
     * Return named set.
     */
    public List<CStagingRuleSet> getRuleSets()
    {
        if (ruleSets == null)
        {
            ruleSets = new ArrayList<CStagingRuleSet>();
        }

        return ruleSets;
    }

    /**
     * Returns version of config file.
     *
     * @return String
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Return automatic staging enabled value.
     */
    public boolean isAutoStagingEnabled()
    {
        return autoStagingEnabled;
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param profile
     */
    public void removeProfile( CProfile profile )
    {
        // Matching uses CProfile.equals, which compares ids only. Any profile object with the same
        // id removes the first entry that matches.
        getProfiles().remove( profile );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param profileId
     */
    public void removeProfileOrder( String profileId )
    {
        // Removes only the first matching id. A duplicated id stays in the order once.
        getProfileOrder().remove( profileId );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param repository
     */
    public void removeRepository( CStageRepository repository )
    {
        getRepositories().remove( repository );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param activity
     */
    public void removeRepositoryActivity( CRepositoryActivity activity )
    {
        getRepositoryActivities().remove( activity );
    }

    /**
     * Wrapper around set to make it easy to program against.
     *
     * @param ruleSet
     */
    public void removeRuleSet( CStagingRuleSet ruleSet )
    {
        getRuleSets().remove( ruleSet );
    }

    /**
     * Set automatic staging enabled value.
     *
     * @param value
     */
    public void setAutoStagingEnabled( boolean value )
    {
        autoStagingEnabled = value;
    }

    /**
     * Set the name of the global setting encoding.
     *
     * @param modelEncoding
     */
    public void setModelEncoding( String modelEncoding )
    {
        this.modelEncoding = modelEncoding;
    }

    /**
     * Set named set.
     */
    public void setProfileOrder( List<String> profileOrder )
    {
        this.profileOrder = profileOrder;
    }

    /**
     * Set named set.
     */
    public void setProfiles( List<CProfile> profiles )
    {
        // Stores the caller's list itself, not a copy. Passing null resets it to a lazily created
        // empty list.
        this.profiles = profiles;
    }

    /**
     * Set named set.
     */
    public void setRepositories( List<CStageRepository> repositories )
    {
        this.repositories = repositories;
    }

    /**
     * Set named set.
     */
    public void setRepositoryActivities( List<CRepositoryActivity> activities )
    {
        this.repositoryActivities = activities;
    }

    /**
     * Set named set.
     */
    public void setRuleSets( List<CStagingRuleSet> ruleSets )
    {
        this.ruleSets = ruleSets;
    }

    /**
     * Set version of config file.
     *
     * @param version
     */
    public void setVersion( String version )
    {
        this.version = version;
    }

}
