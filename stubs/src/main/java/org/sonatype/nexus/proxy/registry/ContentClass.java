/*
 * Stand-in for the host: the kind of content a repository holds (maven2).
 */
package org.sonatype.nexus.proxy.registry;

public interface ContentClass
{
  String getId();

  boolean isCompatible(ContentClass contentClass);
}
