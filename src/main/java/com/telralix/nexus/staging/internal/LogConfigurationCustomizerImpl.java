/*
 * Sets the logger level of the staging package and its rules and task subpackages to DEFAULT when
 * logging is configured.
 */
package com.telralix.nexus.staging.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

/**
 * Simple {@link LogConfigurationCustomizer}.
 *
 */
@Named
@Singleton
public class LogConfigurationCustomizerImpl implements LogConfigurationCustomizer {
  public void customize(final Configuration configuration) {
    configuration.setLoggerLevel("com.telralix.nexus.staging", LoggerLevel.DEFAULT);
    configuration.setLoggerLevel("com.telralix.nexus.staging.internal.rules", LoggerLevel.DEFAULT);
    configuration.setLoggerLevel("com.telralix.nexus.staging.internal.task", LoggerLevel.DEFAULT);
  }
}
