/*
 * Stand-in for the host: its capabilities part. Keeps the property labels of the registered
 * capability types (CapabilityDescriptorRegistry) and fills provider comboboxes from the
 * SelectableEntryProvider beans, by name.
 */
package org.sonatype.nexus.bootstrap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.capabilities.model.SelectableEntryXO;
import org.sonatype.nexus.capability.spi.SelectableEntryProvider;
import org.sonatype.nexus.formfields.ProviderCombobox;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptorRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;

@Named
@Singleton
public class HostCapabilities
    implements CapabilityDescriptorRegistry
{
  private final Map<CapabilityType, Map<String, String>> labels = new ConcurrentHashMap<>();

  private final Map<String, SelectableEntryProvider> providers;

  @Inject
  public HostCapabilities(final Map<String, SelectableEntryProvider> providers) {
    this.providers = providers;
  }

  /**
   * Registers a capability type with the labels of its form's properties (by key).
   */
  public void register(final CapabilityType type, final Map<String, String> propertyLabels) {
    labels.put(type, Map.copyOf(propertyLabels));
  }

  @Override
  public String propertyLabel(final CapabilityType type, final String propertyKey) {
    return labels.getOrDefault(type, Map.of()).get(propertyKey);
  }

  /**
   * The entries the combobox offers: its provider's, given its parameters.
   */
  public List<SelectableEntryXO> entries(final ProviderCombobox combobox) {
    final SelectableEntryProvider provider = providers.get(combobox.getProvider());
    if (provider == null) {
      throw new IllegalArgumentException("No selectable entry provider '" + combobox.getProvider() + "'");
    }
    return provider.get(combobox.getParams()::get);
  }
}
