/*
 * Stand-in for the host: a form combobox whose entries come from the SelectableEntryProvider it
 * names, given its parameters.
 */
package org.sonatype.nexus.formfields;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the host's combobox, this one is not a FormField and exposes only its provider and
 * parameters.
 */
public class ProviderCombobox
{
  private final String id;

  private final String label;

  private final String helpText;

  private final boolean required;

  private String provider;

  private final Map<String, String> params = new LinkedHashMap<>();

  public ProviderCombobox(final String id, final String label, final String helpText, final boolean required) {
    this.id = id;
    this.label = label;
    this.helpText = helpText;
    this.required = required;
  }

  public ProviderCombobox named(final String provider) {
    this.provider = provider;
    return this;
  }

  public ProviderCombobox withParam(final String name, final String value) {
    params.put(name, value);
    return this;
  }

  public String getProvider() {
    return provider;
  }

  public Map<String, String> getParams() {
    return Collections.unmodifiableMap(params);
  }
}
