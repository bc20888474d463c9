package com.telralix.nexus.staging;

/**
 * Thrown if no profile found matching the deploy request.
 */
public class ProfileMatchNotFoundException
    extends ProfileSelectionException
{
  private static final long serialVersionUID = 7985927872167122002L;

  /**
   * Keeps only a message; no cause can be attached.
   */
  public ProfileMatchNotFoundException(String message) {
    super(message);
  }
}
