/*
 * Stand-in for the host: the descriptors of the capability types (see
 * org.sonatype.nexus.bootstrap.HostCapabilities).
 */
package org.sonatype.nexus.plugins.capabilities;

public interface CapabilityDescriptorRegistry
{
  /**
   * The label of a property on the form of a capability type; null when the type or property is unknown.
   */
  String propertyLabel(CapabilityType type, String propertyKey);
}
