/*
 * Stand-in for the host: no template of the given id (and type).
 */
package org.sonatype.nexus.templates;

public class NoSuchTemplateIdException
    extends Exception
{
  public NoSuchTemplateIdException(final String message) {
    super(message);
  }
}
