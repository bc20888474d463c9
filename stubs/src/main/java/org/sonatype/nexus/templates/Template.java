/*
 * Stand-in for the host: a template things are created from (see repository.RepositoryTemplate).
 */
package org.sonatype.nexus.templates;

public interface Template
{
  String getId();
}
