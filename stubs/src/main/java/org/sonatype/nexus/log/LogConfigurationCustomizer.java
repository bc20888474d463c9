/*
 * Stand-in for the host: lets a plug-in set the levels of its loggers when the host sets up logging.
 */
package org.sonatype.nexus.log;

public interface LogConfigurationCustomizer
{
  void customize(Configuration configuration);

  interface Configuration
  {
    void setLoggerLevel(String name, LoggerLevel level);
  }
}
