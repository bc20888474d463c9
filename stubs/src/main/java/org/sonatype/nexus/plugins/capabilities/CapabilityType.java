/*
 * Stand-in for the host: the type (id) of a capability.
 */
package org.sonatype.nexus.plugins.capabilities;

import static com.google.common.base.Preconditions.checkNotNull;

public final class CapabilityType
{
  private final String id;

  public CapabilityType(final String id) {
    this.id = checkNotNull(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof CapabilityType && id.equals(((CapabilityType) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
