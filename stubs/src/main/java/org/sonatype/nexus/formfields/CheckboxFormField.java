/*
 * Stand-in for the host: a check box of a form.
 */
package org.sonatype.nexus.formfields;

public class CheckboxFormField
    implements FormField
{
  public CheckboxFormField(final String id, final String label, final String helpText, final boolean required) {
  }

  public CheckboxFormField withInitialValue(final boolean initialValue) {
    return this;
  }
}
