/*
 * Stand-in for the host: base of the features a plug-in licenses.
 */
package com.telralix.nexus.licensing.ext;

import org.sonatype.licensing.feature.Feature;

public abstract class AbstractNexusFeature
    implements Feature
{
  @Override
  public String toString() {
    return getId();
  }
}
