/* Stand-in for the host: the PGP plug-in's verdict on the signature of an artifact. */
package com.telralix.nexus.pgp;

public class PGPValidationResult
{
  private final boolean signatureValid;

  private final PGPValidationFailure cause;

  private final String message;

  /**
   * cause is null for a valid signature, and for a check that failed for another reason (the
   * message tells it); for NO_PUBLIC_KEY the message is the id of the missing key.
   */
  public PGPValidationResult(final boolean signatureValid, final PGPValidationFailure cause, final String message) {
    this.signatureValid = signatureValid;
    this.cause = cause;
    this.message = message;
  }

  public boolean isSignatureValid() {
    return signatureValid;
  }

  public PGPValidationFailure getCause() {
    return cause;
  }

  public String getMessage() {
    return message;
  }
}
