/* Stand-in for the host: why the PGP plug-in found a signature not valid. */
package com.telralix.nexus.pgp;

public enum PGPValidationFailure
{
  INVALID_SIGNATURE,
  MISSING_SIGNATURE,
  NO_PUBLIC_KEY
}
