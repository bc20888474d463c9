/*
 * Stand-in for the host: the templates (see DefaultTemplateManager).
 */
package org.sonatype.nexus.templates;

public interface TemplateManager
{
  /**
   * A fresh template of the given type and id, starting from the template's defaults.
   */
  Template getTemplate(Class<?> type, String id) throws NoSuchTemplateIdException;
}
