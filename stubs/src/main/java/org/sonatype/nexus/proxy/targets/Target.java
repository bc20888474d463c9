/*
 * Stand-in for the host: a repository target, the paths of a content class matched by regular
 * expressions (each must match the whole path).
 */
package org.sonatype.nexus.proxy.targets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.sonatype.nexus.proxy.registry.ContentClass;

public class Target
{
  private final String id;

  private final String name;

  private final ContentClass contentClass;

  private final List<Pattern> patterns = new ArrayList<>();

  public Target(final String id, final String name, final ContentClass contentClass, final Collection<String> patterns) {
    this.id = id;
    this.name = name;
    this.contentClass = contentClass;
    patterns.forEach(pattern -> this.patterns.add(Pattern.compile(pattern)));
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ContentClass getContentClass() {
    return contentClass;
  }

  public List<String> getPatternTexts() {
    return patterns.stream().map(Pattern::pattern).toList();
  }

  public boolean isPathContained(final ContentClass contentClass, final String path) {
    return this.contentClass.isCompatible(contentClass) && patterns.stream().anyMatch(p -> p.matcher(path).matches());
  }

  @Override
  public String toString() {
    return id;
  }
}
