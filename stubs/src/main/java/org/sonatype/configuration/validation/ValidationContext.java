/*
 * Stand-in for the host: what a validator keeps between the checks of one validation.
 */
package org.sonatype.configuration.validation;

public interface ValidationContext
{
}
