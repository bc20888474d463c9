/*
 * Stand-in for the host: what the host shows of a kind of scheduled task: its id (the task
 * component's name), its name and the form fields of its parameters.
 */
package org.sonatype.nexus.tasks.descriptors;

import java.util.List;

import org.sonatype.nexus.formfields.FormField;

public abstract class AbstractScheduledTaskDescriptor
{
  public abstract String getId();

  public abstract String getName();

  public abstract List<FormField> formFields();
}
