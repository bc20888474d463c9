/*
 * Stand-in for the host: a field of a form the host's UI shows (e.g. the parameters of a scheduled task).
 */
package org.sonatype.nexus.formfields;

public interface FormField
{
  boolean MANDATORY = true;

  boolean OPTIONAL = false;
}
