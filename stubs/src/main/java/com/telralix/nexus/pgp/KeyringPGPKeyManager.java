/*
 * Stand-in for the host: the PGP plug-in. Checks the ".asc" beside an artifact with BouncyCastle
 * against the public keys of a keyring file (armored or binary), which stands in for the key
 * servers; the file is read at each check, so the refresh flag changes nothing.
 * Settings: pgp.keyring (default <work>/conf/pubring.asc; a missing file holds no key) and
 * pgp.keyServers (comma-separated URLs shown in the messages; default the keyring file's URL).
 */
package com.telralix.nexus.pgp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.pgp.persist.PGPConfiguration;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;

@Named
@Singleton
public class KeyringPGPKeyManager
    implements PGPKeyManager, PGPConfiguration
{
  private static final Logger log = LoggerFactory.getLogger(KeyringPGPKeyManager.class);

  private final File keyring;

  private final List<String> keyServers;

  @Inject
  public KeyringPGPKeyManager(@Named("${host.work}") final File work, @Named("${pgp.keyring:-}") final String keyring,
                              @Named("${pgp.keyServers:-}") final String keyServers)
  {
    this.keyring = keyring.isBlank() ? new File(work, "conf/pubring.asc") : new File(keyring);
    this.keyServers = keyServers.isBlank() ? List.of(this.keyring.toURI().toString())
        : Arrays.stream(keyServers.split(",")).map(String::trim).toList();
  }

  @Override
  public List<String> getKeyServerUrls() {
    return keyServers;
  }

  @Override
  public PGPValidationResult validateSignature(final Repository repository, final ResourceStoreRequest request,
                                               final boolean refresh)
  {
    final String path = request.getRequestPath();
    try {
      final StorageFileItem signature;
      try {
        signature = (StorageFileItem) repository.retrieveItem(new ResourceStoreRequest(path + ".asc", true));
      }
      catch (ItemNotFoundException e) {
        return new PGPValidationResult(false, PGPValidationFailure.MISSING_SIGNATURE, path + ".asc");
      }
      final PGPSignature pgpSignature = readSignature(signature);
      if (pgpSignature == null) {
        return new PGPValidationResult(false, PGPValidationFailure.INVALID_SIGNATURE, "Not a PGP signature");
      }
      final PGPPublicKey key = publicKeys().getPublicKey(pgpSignature.getKeyID());
      if (key == null) {
        return new PGPValidationResult(false, PGPValidationFailure.NO_PUBLIC_KEY,
            String.format("%016X", pgpSignature.getKeyID()));
      }
      pgpSignature.init(new BcPGPContentVerifierBuilderProvider(), key);
      try (InputStream in = ((StorageFileItem) repository.retrieveItem(request)).getInputStream()) {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
          pgpSignature.update(buffer, 0, read);
        }
      }
      return pgpSignature.verify() ? new PGPValidationResult(true, null, null)
          : new PGPValidationResult(false, PGPValidationFailure.INVALID_SIGNATURE, "Signature does not match");
    }
    catch (Exception e) {
      log.warn("PGP signature check of {}:{} failed", repository.getId(), path, e);
      return new PGPValidationResult(false, null, e.toString());
    }
  }

  /**
   * The first signature of the file, or null when it holds none.
   */
  private static PGPSignature readSignature(final StorageFileItem signature) throws IOException, PGPException {
    try (InputStream in = PGPUtil.getDecoderStream(signature.getInputStream())) {
      Object object = new BcPGPObjectFactory(in).nextObject();
      if (object instanceof PGPCompressedData compressed) {
        object = new BcPGPObjectFactory(compressed.getDataStream()).nextObject();
      }
      return object instanceof PGPSignatureList list && !list.isEmpty() ? list.get(0) : null;
    }
    catch (IOException e) {
      return null;
    }
  }

  private PGPPublicKeyRingCollection publicKeys() throws IOException, PGPException {
    if (!keyring.isFile()) {
      return new PGPPublicKeyRingCollection(List.of());
    }
    try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(keyring))) {
      return new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator());
    }
  }
}
