/*
 * Stand-in for the host: an e-mail address with an optional personal name.
 */
package org.sonatype.micromailer;

import java.util.regex.Pattern;

public class Address
{
  private static final Pattern MAIL_ADDRESS = Pattern.compile("[^@\\s<>,\"]+@[^@\\s<>,\"]+");

  private final String mailAddress;

  private final String personal;

  public Address(final String mailAddress) {
    this(mailAddress, null);
  }

  /**
   * IllegalArgumentException when the address is not local@domain.
   */
  public Address(final String mailAddress, final String personal) {
    if (mailAddress == null || !MAIL_ADDRESS.matcher(mailAddress).matches()) {
      throw new IllegalArgumentException("Invalid e-mail address: " + mailAddress);
    }
    this.mailAddress = mailAddress;
    this.personal = personal;
  }

  public String getMailAddress() {
    return mailAddress;
  }

  /**
   * "Personal Name <local@domain>", or the bare address.
   */
  @Override
  public String toString() {
    return personal == null ? mailAddress : personal + " <" + mailAddress + ">";
  }
}
