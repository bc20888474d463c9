/*
 * Stand-in for the host: a licensed feature that may not be used.
 */
package org.sonatype.licensing;

public class LicensingException
    extends RuntimeException
{
  public LicensingException(final String message) {
    super(message);
  }
}
