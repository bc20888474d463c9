/*
 * Stand-in for the host: a licensed feature.
 */
package org.sonatype.licensing.feature;

public interface Feature
{
  String getId();

  String getName();

  String getDescription();

  String getShortName();
}
