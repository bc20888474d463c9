/*
 * Stand-in for the host: its mail sender (see bootstrap.HostEmailer).
 */
package org.sonatype.nexus.email;

import org.sonatype.micromailer.MailRequest;

public interface NexusEmailer
{
  MailRequest getDefaultMailRequest(String subject, String body);

  void sendMail(MailRequest request);
}
