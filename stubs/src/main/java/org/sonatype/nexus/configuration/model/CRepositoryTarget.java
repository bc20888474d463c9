/*
 * Stand-in for the host: a saved repository target (id, name, content class, path patterns).
 */
package org.sonatype.nexus.configuration.model;

import java.util.ArrayList;
import java.util.List;

public class CRepositoryTarget
{
  private String id;

  private String name;

  private String contentClass;

  private List<String> patterns = new ArrayList<>();

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getContentClass() {
    return contentClass;
  }

  public void setContentClass(final String contentClass) {
    this.contentClass = contentClass;
  }

  public List<String> getPatterns() {
    return patterns;
  }

  public void setPatterns(final List<String> patterns) {
    this.patterns = patterns;
  }
}
