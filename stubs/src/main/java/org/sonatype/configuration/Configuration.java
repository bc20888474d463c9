/*
 * Stand-in for the host: the marker of a configuration model.
 */
package org.sonatype.configuration;

public interface Configuration
{
}
