/*
 * Stand-in for the host: a named source of the entries of a provider combobox (see
 * org.sonatype.nexus.bootstrap.HostCapabilities).
 */
package org.sonatype.nexus.capability.spi;

import java.util.List;

import org.sonatype.nexus.capabilities.model.SelectableEntryXO;

public interface SelectableEntryProvider
{
  List<SelectableEntryXO> get(Parameters params);

  interface Parameters
  {
    String getFirst(String name);
  }
}
