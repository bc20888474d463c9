package com.telralix.nexus.staging;

/**
 * A problem occurred while choosing a staging profile for a deploy request.
 */
public abstract class ProfileSelectionException
    extends Exception
{
  private static final long serialVersionUID = 866626197834349765L;

  /**
   * Abstract, so callers catch this type while a concrete subclass is thrown.
   */
  public ProfileSelectionException(String message) {
    super(message);
  }
}
