/*
 * Stand-in for the host: its mail sender (NexusEmailer). No mail server exists here: each mail is
 * written as a file <work>/mail/<n>.eml (n counts up from 1) with the lines "To: ...",
 * "Subject: ...", "Content-Type: text/<plain|html>; charset=UTF-8", a blank line, then the body.
 */
package org.sonatype.nexus.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.micromailer.Address;
import org.sonatype.micromailer.MailRequest;
import org.sonatype.nexus.email.NexusEmailer;

@Named
@Singleton
public class HostEmailer
    implements NexusEmailer
{
  private static final Logger log = LoggerFactory.getLogger(HostEmailer.class);

  private final File folder;

  @Inject
  public HostEmailer(@Named("${host.work}") final File work) {
    this.folder = new File(work, "mail");
  }

  @Override
  public MailRequest getDefaultMailRequest(final String subject, final String body) {
    return new MailRequest(subject, body);
  }

  @Override
  public synchronized void sendMail(final MailRequest request) {
    final String mail = "To: " + request.getToAddresses().stream().map(Address::toString).collect(Collectors.joining(", "))
        + "\nSubject: " + request.getSubject()
        + "\nContent-Type: text/" + request.getMailTypeId() + "; charset=UTF-8\n\n" + request.getBody() + "\n";
    try {
      Files.createDirectories(folder.toPath());
      int n = folder.list().length + 1;
      while (new File(folder, n + ".eml").exists()) {
        n++;
      }
      final File file = new File(folder, n + ".eml");
      Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
      log.info("Mail '{}' to {}: {}", request.getSubject(), request.getToAddresses(), file);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
