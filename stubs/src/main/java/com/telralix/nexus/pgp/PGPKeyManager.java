/* Stand-in for the host: the PGP plug-in's signature check (see KeyringPGPKeyManager). */
package com.telralix.nexus.pgp;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface PGPKeyManager
{
  /**
   * Checks the signature "path.asc" beside the artifact at the request's path against the public
   * keys; refresh asks to fetch the keys again.
   */
  PGPValidationResult validateSignature(Repository repository, ResourceStoreRequest request, boolean refresh);
}
