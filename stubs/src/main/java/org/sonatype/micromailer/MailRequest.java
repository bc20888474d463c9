/*
 * Stand-in for the host: a mail to send (recipients, subject, body and its type: plain or html).
 */
package org.sonatype.micromailer;

import java.util.ArrayList;
import java.util.List;

public class MailRequest
{
  private final List<Address> toAddresses = new ArrayList<>();

  private final String subject;

  private final String body;

  private String mailTypeId = "plain";

  public MailRequest(final String subject, final String body) {
    this.subject = subject;
    this.body = body;
  }

  public List<Address> getToAddresses() {
    return toAddresses;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }

  public String getMailTypeId() {
    return mailTypeId;
  }

  public void setMailTypeId(final String mailTypeId) {
    this.mailTypeId = mailTypeId;
  }
}
