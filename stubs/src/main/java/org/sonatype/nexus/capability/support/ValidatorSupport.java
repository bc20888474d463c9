/*
 * Stand-in for the host: base of capability validators; names a property by its label on the
 * capability type's form (the key itself when the type has no such label).
 */
package org.sonatype.nexus.capability.support;

import javax.inject.Provider;

import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptorRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ValidatorSupport
{
  private final Provider<CapabilityDescriptorRegistry> registry;

  private final CapabilityType type;

  protected ValidatorSupport(final Provider<CapabilityDescriptorRegistry> registry, final CapabilityType type) {
    this.registry = checkNotNull(registry);
    this.type = checkNotNull(type);
  }

  protected String propertyName(final String propertyKey) {
    final String label = registry.get().propertyLabel(type, propertyKey);
    return label != null ? label : propertyKey;
  }
}
