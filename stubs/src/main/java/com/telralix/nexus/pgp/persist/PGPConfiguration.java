/* Stand-in for the host: the PGP plug-in's settings (see KeyringPGPKeyManager). */
package com.telralix.nexus.pgp.persist;

import java.util.List;

public interface PGPConfiguration
{
  /**
   * The key servers the public keys are looked up on.
   */
  List<String> getKeyServerUrls();
}
