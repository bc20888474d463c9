/*
 * Stand-in for the host: one entry (id and name) a combobox offers.
 */
package org.sonatype.nexus.capabilities.model;

public class SelectableEntryXO
{
  private String id;

  private String name;

  public SelectableEntryXO withId(final String id) {
    this.id = id;
    return this;
  }

  public SelectableEntryXO withName(final String name) {
    this.name = name;
    return this;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
