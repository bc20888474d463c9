/*
 * Stand-in for the host: the maven2 content class.
 */
package org.sonatype.nexus.proxy.maven;

import org.sonatype.nexus.proxy.registry.ContentClass;

public class Maven2ContentClass
    implements ContentClass
{
  public static final String ID = "maven2";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean isCompatible(final ContentClass contentClass) {
    return contentClass != null && ID.equals(contentClass.getId());
  }

  @Override
  public String toString() {
    return ID;
  }
}
