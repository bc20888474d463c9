/*
 * Stand-in for the host: a text field of a form.
 */
package org.sonatype.nexus.formfields;

public class StringTextFormField
    implements FormField
{
  public StringTextFormField(final String id, final String label, final String helpText, final boolean required) {
  }
}
