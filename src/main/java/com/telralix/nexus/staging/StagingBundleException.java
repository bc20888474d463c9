package com.telralix.nexus.staging;

/**
 * Exception to wrap configuration exceptions when bundling the rest api objects.
 */
public class StagingBundleException
    extends Exception
{
  private static final long serialVersionUID = -6275177294104848934L;

  public StagingBundleException(String msg) {
    super(msg);
  }

  /**
   * Keeps the wrapped configuration exception as the cause.
   */
  public StagingBundleException(String msg, Throwable e) {
    super(msg, e);
  }
}
