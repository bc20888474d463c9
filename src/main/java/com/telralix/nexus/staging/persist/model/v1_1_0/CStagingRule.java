package com.telralix.nexus.staging.persist.model.v1_1_0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Staging rule as part of a Rule Set. A staging rule has name, type and some optional properties.
 */
public class CStagingRule
    implements Serializable, Cloneable
{

  /**
   * The symbolic name of the rule.
   */
  private String name;

  /**
   * The type of the rule, that defines how body of this rule will evaluate.
   */
  private String type;

  /**
   * If {@code true}, the rule is enabled for processing, if {@code false} is ignored.
   */
  private boolean enabled = false;

  /**
   * The set of properties for particular rule. Has nothing in common with the rule types, some rule types uses them,
   * some does not.
   */
  private List<CRuleProperty> properties;


  public void addProperty( CRuleProperty cRuleProperty )
  {
    getProperties().add( cRuleProperty );
  }

  /**
   * Returns a copy whose property list is new and holds a clone of each property, so editing the
   * copy's properties leaves this rule alone. Name and type are shared. A null list stays null in
   * the copy.
   */
  public CStagingRule clone()
  {
    try
    {
      final CStagingRule result = (CStagingRule) super.clone();

      if ( this.properties != null )
      {
        result.properties = new ArrayList<CRuleProperty>();
        for ( CRuleProperty property : this.properties )
        {
          result.properties.add( property.clone() );
        }
      }

      return result;
    }
    catch ( Exception e )
    {
      // Any failure while cloning is rethrown unchecked, with the original exception kept as the
      // cause.
      throw (RuntimeException) new UnsupportedOperationException( getClass().getName() + " does not support clone()" )
          .initCause( e );
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * Creates the list on first use, so callers never get null. The list returned is the live one,
   * so changes to it change this rule.
   */
  public List<CRuleProperty> getProperties()
  {
    if ( properties == null )
    {
      properties = new ArrayList<CRuleProperty>();
    }

    return properties;
  }

  public String getType()
  {
    return type;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void removeProperty( CRuleProperty cRuleProperty )
  {
    getProperties().remove( cRuleProperty );
  }

  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * Keeps the given list itself without copying it.
   */
  public void setProperties( List<CRuleProperty> properties )
  {
    this.properties = properties;
  }

  public void setType( String type )
  {
    this.type = type;
  }
}
