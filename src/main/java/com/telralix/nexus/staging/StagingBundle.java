package com.telralix.nexus.staging;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An uploaded bundle: a jar holding a POM and its artifacts. Closing it deletes its temporary copy.
 */
public interface StagingBundle
    extends Closeable
{
  List<String> listEntryNames();

  /**
   * The path of the entry in the Maven 2 layout.
   */
  String getMavenPath(String entryName) throws StagingBundleException;

  InputStream getInputStream(String entryName) throws StagingBundleException, IOException;
}
