/*
 * Stand-in for the host: ids for new configuration entries (see DefaultConfigurationIdGenerator).
 */
package org.sonatype.nexus.configuration;

public interface ConfigurationIdGenerator
{
  String generateId();
}
