package com.telralix.nexus.staging;

import java.util.Set;

import org.apache.commons.fileupload.FileItem;

/**
 * Stages uploaded bundles.
 */
public interface StagingBundleManager
{
  /**
   * Stores the bundle's artifacts into new staging repositories and starts closing them.
   *
   * @return the ids of the staging repositories created
   */
  Set<String> storeBundle(FileItem item, String userId, String userIpAddress, String userAgent) throws Exception;
}
