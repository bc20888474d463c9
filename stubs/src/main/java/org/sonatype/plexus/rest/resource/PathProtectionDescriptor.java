/*
 * Stand-in for the host: the path pattern a resource protects and the filters guarding it
 * ("authcBasic,perms[a:b]"), which the host's HTTP front enforces.
 */
package org.sonatype.plexus.rest.resource;

public class PathProtectionDescriptor
{
  private final String filterExpression;

  public PathProtectionDescriptor(final String pathPattern, final String filterExpression) {
    this.filterExpression = filterExpression;
  }

  public String getFilterExpression() {
    return filterExpression;
  }
}
