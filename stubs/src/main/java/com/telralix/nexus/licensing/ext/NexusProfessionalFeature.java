/*
 * Stand-in for the host: the professional edition's feature, which plug-in features join.
 */
package com.telralix.nexus.licensing.ext;

import org.sonatype.licensing.feature.Feature;

public interface NexusProfessionalFeature
{
  void registerSubFeature(Feature feature);
}
