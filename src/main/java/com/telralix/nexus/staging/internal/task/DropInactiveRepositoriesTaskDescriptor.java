/*
 * Describes the scheduled task that drops inactive staging repositories: its ID, its display name
 * and the form fields a user fills in. The field keys are the same strings that
 * DropInactiveRepositoriesTask reads as parameters in beforeRun. The ID equals that task's @Named
 * value.
 */
package com.telralix.nexus.staging.internal.task;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.formfields.CheckboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;

/**
 * Descriptor for {@link DropInactiveRepositoriesTask}.
 */
@Named
@Singleton
public class DropInactiveRepositoriesTaskDescriptor
    extends AbstractScheduledTaskDescriptor
{
  public static final String ID = "DropInactiveRepositoriesTask";

  /**
   * Entered as free text, but the task parses it with Integer.parseInt, so only whole-number days
   * work.
   */
  public static final String INACTIVITY_DURATION = "inactivityDuration";

  public static final String INCLUDE_OPEN = "includeOpen";

  public static final String INCLUDE_CLOSED = "includeClosed";

  /**
   * The task maps this flag to the group repository state.
   */
  public static final String INCLUDE_PROMOTED = "includePromoted";

  public static final String INCLUDE_RELEASED = "includeReleased";

  /**
   * Built once as an immutable list and returned as-is by formFields. Of the four checkboxes, only
   * "released" has an initial value of true.
   */
  private final List<FormField> formFields = ImmutableList.of(
      new StringTextFormField(
          INACTIVITY_DURATION,
          "Inactivity duration (days)",
          "Length of time (in days) a staging repository must have been inactive to be considered for drop.",
          FormField.MANDATORY
      ),
      new CheckboxFormField(
          INCLUDE_OPEN,
          "Scan <b>open</b> repositories",
          "Consider 'open' staging repositories when scanning for repositories to drop.",
          FormField.OPTIONAL
      ),
      new CheckboxFormField(
          INCLUDE_CLOSED,
          "Scan <b>closed</b> repositories",
          "Consider 'closed' staging repositories when scanning for repositories to drop.",
          FormField.OPTIONAL
      ),
      new CheckboxFormField(
          INCLUDE_PROMOTED,
          "Scan <b>promoted</b> repositories",
          "Consider 'promoted' staging repositories when scanning for repositories to drop.",
          FormField.OPTIONAL
      ),
      new CheckboxFormField(
          INCLUDE_RELEASED,
          "Scan <b>released</b> repositories",
          "Consider 'released' staging repositories when scanning for repositories to drop.",
          FormField.OPTIONAL
      ).withInitialValue(true)
  );

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return "Drop Inactive Staging Repositories";
  }

  @Override
  public List<FormField> formFields() {
    // Returns the shared immutable list, so callers cannot alter it.
    return formFields;
  }
}
