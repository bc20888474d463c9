/*
 * Stand-in for the host: logger levels a customizer may ask for.
 */
package org.sonatype.nexus.log;

public enum LoggerLevel
{
  DEFAULT
}
