package com.telralix.nexus.staging.persist.model.v1_1_1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration
    implements org.sonatype.configuration.Configuration, Serializable, Cloneable
{

      //---------------------------/
     //- Fields of Configuration -/
    //---------------------------/

    
    private String version = MODEL_VERSION;
    /**
     * Automatic staging is on unless it is turned off explicitly.
     */
    private boolean autoStagingEnabled = true;
    
    private List<CProfile> profiles;
    private List<String> profileOrder;
    private List<CStagingRuleSet> ruleSets;
    private List<CStageRepository> repositories;
    private List<CRepositoryActivity> repositoryActivities;
    private String modelEncoding = "UTF-8";
    
    public final static String MODEL_VERSION = "1.1.1";
    
    public final static String NO_PROMOTION_REPO = "_NONE_";

      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addProfile
     * 
     * @param profile
     */
    public void addProfile(CProfile profile)
    {
        // Only the profiles list changes here. The profileOrder list is kept separately and is not
        // updated.
        getProfiles().add(profile);
    } //-- void addProfile(CProfile) 

    /**
     * Method addProfileOrder
     * 
     * @param profileId
     */
    public void addProfileOrder(String profileId)
    {
        // Duplicates are not rejected, so adding the same id twice leaves two entries.
        getProfileOrder().add(profileId);
    } //-- void addProfileOrder(String) 

    /**
     * Method addRepository
     * 
     * @param repository
     */
    public void addRepository(CStageRepository repository)
    {
        getRepositories().add(repository);
    } //-- void addRepository(CStageRepository) 

    /**
     * Method addRepositoryActivity
     * 
     * @param repositoryActivity
     */
    public void addRepositoryActivity(CRepositoryActivity repositoryActivity)
    {
        getRepositoryActivities().add(repositoryActivity);
    } //-- void addRepositoryActivity(CRepositoryActivity) 

    /**
     * Method addRuleSet
     * 
     * @param ruleSet
     */
    public void addRuleSet(CStagingRuleSet ruleSet)
    {
        getRuleSets().add(ruleSet);
    } //-- void addRuleSet(CStagingRuleSet) 

    /**
     *  Override of clone()
     */
    @Override
    public Configuration clone()
    {
        try
        {
            // super.clone() copies the scalar fields and the list references. Each non-null list
            // is then replaced below, so the copy never shares a list with this instance.
            Configuration copy = (Configuration) super.clone();
            
            // A null list stays null in the copy. Its getter creates an empty list on first
            // access, so a clone of a fresh instance behaves the same as the original.
            if (this.profiles != null)
            {
                copy.profiles = new ArrayList<CProfile>();
                
                for (CProfile item : this.profiles) {
                    // Elements are cloned one by one, so editing a profile in the copy leaves this
                    // configuration unchanged. The same applies to rule sets, repositories and
                    // activities.
                    copy.profiles.add( item.clone() );
                }
            }
            if (this.profileOrder != null)
            {
                copy.profileOrder = new ArrayList<String>();
                
                // Profile names are Strings and cannot change, so copying the references into a
                // new list is enough.
                copy.profileOrder.addAll( this.profileOrder );
            }
            if (this.ruleSets != null)
            {
                copy.ruleSets = new ArrayList<CStagingRuleSet>();
                
                for (CStagingRuleSet item : this.ruleSets) {
                    copy.ruleSets.add( item.clone() );
                }
            }
            if (this.repositories != null)
            {
                copy.repositories = new ArrayList<CStageRepository>();
                
                for (CStageRepository item : this.repositories) {
                    copy.repositories.add( item.clone() );
                }
            }
            if (this.repositoryActivities != null)
            {
                copy.repositoryActivities = new ArrayList<CRepositoryActivity>();
                
                for (CRepositoryActivity item : this.repositoryActivities) {
                    copy.repositoryActivities.add( item.clone() );
                }
            }

            return copy;            
        }
        catch (Exception ex)
        {
            // initCause returns Throwable, so the cast is needed to rethrow it as an unchecked
            // exception with the original cause kept.
            throw (RuntimeException) new UnsupportedOperationException( getClass().getName() + " does not support clone()" ).initCause( ex );
        }
    } 

    /**
     * Get model encoding.
     * 
     * @return String
     */
    public String getModelEncoding()
    {
        return this.modelEncoding;
    } //-- String getModelEncoding() 

    /**
     * Get list of profile names.
     * 
     * @return List
     */
    public List<String> getProfileOrder()
    {
        // The getter creates the list on first use and returns the live list. Adding to or
        // removing from the result changes this configuration directly.
        if ( profileOrder == null )
        {
            this.profileOrder = new ArrayList<String>();
        }
        return this.profileOrder;
    } //-- List<String> getProfileOrder() 

    /**
     * Method getProfiles
     */
    public List<CProfile> getProfiles()
    {
        if (this.profiles == null) {
            this.profiles = new ArrayList<CProfile>();
        }
        
        return this.profiles;
    } //-- List<CProfile> getProfiles() 

    /**
     * Get configuration for staging repositories.
     * 
     * @return List
     */
    public List<CStageRepository> getRepositories()
    {
        if ( repositories == null )
        {
            this.repositories = new ArrayList<CStageRepository>();
        }
        return this.repositories;
    } //-- List<CStageRepository> getRepositories() 

    /**
     * Method getRepositoryActivities
     */
    public List<CRepositoryActivity> getRepositoryActivities()
    {
        if (this.repositoryActivities == null) {
            this.repositoryActivities = new ArrayList<CRepositoryActivity>();
        }
        
        return this.repositoryActivities;
    } //-- List<CRepositoryActivity> getRepositoryActivities() 

    /**
     * Method getRuleSets
     */
    public List<CStagingRuleSet> getRuleSets()
    {
        if (this.ruleSets == null) {
            this.ruleSets = new ArrayList<CStagingRuleSet>();
        }
        
        return this.ruleSets;
    } //-- List<CStagingRuleSet> getRuleSets() 

    /**
     * persistence Schema Version.
     * 
     * @return String
     */
    public String getVersion()
    {
        return this.version;
    } //-- String getVersion() 

    /**
     * Method isAutoStagingEnabled
     */
    public boolean isAutoStagingEnabled()
    {
        return this.autoStagingEnabled;
    } //-- boolean isAutoStagingEnabled() 

    /**
     * Method removeProfile
     * 
     * @param profile
     */
    public void removeProfile(CProfile profile)
    {
        // Removal uses equals and drops only the first match. Nothing happens if the profile is
        // not present.
        getProfiles().remove(profile);
    } //-- void removeProfile(CProfile) 

    /**
     * Method removeProfileOrder
     * 
     * @param profileId
     */
    public void removeProfileOrder(String profileId)
    {
        // The parameter is a String, so this calls List.remove(Object), not remove(int). It
        // removes only the first equal id and does nothing if the id is absent.
        getProfileOrder().remove(profileId);
    } //-- void removeProfileOrder(String) 

    /**
     * Method removeRepository
     * 
     * @param repository
     */
    public void removeRepository(CStageRepository repository)
    {
        getRepositories().remove(repository);
    } //-- void removeRepository(CStageRepository) 

    /**
     * Method removeRepositoryActivity
     * 
     * @param repositoryActivity
     */
    public void removeRepositoryActivity(CRepositoryActivity repositoryActivity)
    {
        getRepositoryActivities().remove(repositoryActivity);
    } //-- void removeRepositoryActivity(CRepositoryActivity) 

    /**
     * Method removeRuleSet
     * 
     * @param ruleSet
     */
    public void removeRuleSet(CStagingRuleSet ruleSet)
    {
        getRuleSets().remove(ruleSet);
    } //-- void removeRuleSet(CStagingRuleSet) 

    /**
     * Set the flag that marks whether Nexus is configured to perform
     * automatic staging tasks or not.
     * 
     * @param autoStagingEnabled
     */
    public void setAutoStagingEnabled(boolean autoStagingEnabled)
    {
        this.autoStagingEnabled = autoStagingEnabled;
    } //-- void setAutoStagingEnabled(boolean) 

    /**
     * Set model encoding.
     * 
     * @param modelEncoding
     */
    public void setModelEncoding(String modelEncoding)
    {
        this.modelEncoding = modelEncoding;
    } //-- void setModelEncoding(String) 

    /**
     * Set list of profile names.
     * 
     * @param profileOrder
     */
    public void setProfileOrder(List<String> profileOrder)
    {
        // The caller's list is stored as is, not copied, so later changes to it show through here.
        // Passing null makes the next getProfileOrder() call create a new empty list.
        this.profileOrder = profileOrder;
    } //-- void setProfileOrder(List) 

    /**
     * Method setProfiles
     * 
     * @param profiles
     */
    public void setProfiles(List<CProfile> profiles)
    {
        this.profiles = profiles;
    } //-- void setProfiles(List<CProfile>) 

    /**
     * Set configuration for staging repositories.
     * 
     * @param repositories
     */
    public void setRepositories(List<CStageRepository> repositories)
    {
        this.repositories = repositories;
    } //-- void setRepositories(List) 

    /**
     * Method setRepositoryActivities
     * 
     * @param repositoryActivities
     */
    public void setRepositoryActivities(List<CRepositoryActivity> repositoryActivities)
    {
        this.repositoryActivities = repositoryActivities;
    } //-- void setRepositoryActivities(List<CRepositoryActivity>) 

    /**
     * Method setRuleSets
     * 
     * @param ruleSets
     */
    public void setRuleSets(List<CStagingRuleSet> ruleSets)
    {
        this.ruleSets = ruleSets;
    } //-- void setRuleSets(List<CStagingRuleSet>) 

    /**
     * persistence Schema Version.
     * 
     * @param version
     */
    public void setVersion(String version)
    {
        this.version = version;
    } //-- void setVersion(String) 

}
