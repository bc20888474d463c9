package com.telralix.nexus.staging.internal.rules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.telralix.nexus.staging.HostTestSupport;
import com.telralix.nexus.staging.internal.RepositoryState;
import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.StagingRuleFactory;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.Walker;

/**
 * Staging repositories holding artifacts made here: a signed release of org.ex:lib:1.0 and its
 * broken variants. The test key's public key is the host's keyring (conf/pubring.asc); another key
 * is unknown to the host. Repositories made by a test are deleted after it.
 */
public abstract class RulesTestSupport
    extends HostTestSupport
{
  protected static final String DIR = "/org/ex/lib/1.0";

  protected static final String BASE = DIR + "/lib-1.0";

  /**
   * What the POM rule asks of a POM without parent.
   */
  protected static final String COMPLETE = "<name>lib</name><description>d</description><url>http://ex.org</url>"
      + "<licenses><license><name>ASL</name></license></licenses><scm><url>http://ex.org/scm</url></scm>"
      + "<developers><developer><id>dev</id></developer></developers>";

  protected static PGPKeyPair key;

  protected static PGPKeyPair unknownKey;

  private final List<String> created = new ArrayList<>();

  @BeforeAll
  static void keys() throws Exception {
    key = newKey();
    unknownKey = newKey();
    keyring(key.getPublicKey());
  }

  /**
   * Writes the host's keyring (armored) with the given key.
   */
  protected static void keyring(final PGPPublicKey publicKey) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
      publicKey.encode(armored);
    }
    Files.write(new File(host.getWorkDirectory(), "conf/pubring.asc").toPath(), out.toByteArray());
  }

  @AfterEach
  void deleteRepositories() throws Exception {
    for (String id : created) {
      lookup(NexusConfiguration.class).deleteRepository(id, true);
    }
    created.clear();
  }

  /**
   * An empty hosted repository (items can be replaced).
   */
  protected Repository repository(final String id) throws Exception {
    created.add(id);
    return hosted(host, id);
  }

  /**
   * A repository holding lib-1.0: POM (jar packaging), jar with a class, sources and javadoc jars.
   */
  protected Repository release(final String id) throws Exception {
    final Repository repository = repository(id);
    put(repository, BASE + ".pom", pom("<packaging>jar</packaging>" + COMPLETE));
    put(repository, BASE + ".jar", zip("org/ex/Lib.class"));
    put(repository, BASE + "-sources.jar", zip("org/ex/Lib.java"));
    put(repository, BASE + "-javadoc.jar", zip("index.html"));
    return repository;
  }

  /**
   * Stores the content with its .sha1 and .md5, and its .asc made with the test key.
   */
  protected static void put(final Repository repository, final String path, final byte[] content) throws Exception {
    ((MavenRepository) repository).storeItemWithChecksums(new ResourceStoreRequest(path),
        new ByteArrayInputStream(content), null);
    store(repository, path + ".asc", sign(key, content));
  }

  protected static void delete(final Repository repository, final String path) throws Exception {
    repository.deleteItem(new ResourceStoreRequest(path));
  }

  protected static byte[] pom(final String body) {
    return ("<project><modelVersion>4.0.0</modelVersion><groupId>org.ex</groupId><artifactId>lib</artifactId>"
        + "<version>1.0</version>" + body + "</project>").getBytes(StandardCharsets.UTF_8);
  }

  protected static byte[] zip(final String... entries) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(entry.getBytes(StandardCharsets.UTF_8));
      }
    }
    return out.toByteArray();
  }

  /**
   * An armored detached signature of the content.
   */
  protected static byte[] sign(final PGPKeyPair keyPair, final byte[] content) throws Exception {
    final PGPSignatureGenerator generator = new PGPSignatureGenerator(
        new BcPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
    generator.init(PGPSignature.BINARY_DOCUMENT, keyPair.getPrivateKey());
    generator.update(content);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (OutputStream armored = new ArmoredOutputStream(out)) {
      generator.generate().encode(armored);
    }
    return out.toByteArray();
  }

  /**
   * The failures of a rule of the given type over the repository, as the plug-in's rule factory
   * builds it.
   */
  protected static List<String> failures(final String type, final Repository repository, final RepositoryState state,
                                         final Repository target)
  {
    return lookup(StagingRuleFactory.class).createStagingRule(type, type, repository, state, target).evaluate()
        .getFailures();
  }

  /**
   * The failures of an evaluator made here (with other settings than the host's) over the repository.
   */
  protected static List<String> failures(final AbstractStagingRuleEvaluator evaluator, final String type,
                                         final Repository repository)
  {
    evaluator.setWalker(lookup(Walker.class));
    return evaluator.evaluate(lookup(StagingRuleFactory.class)
        .createStagingRule(type, type, repository, RepositoryState.closed, null)).getFailures();
  }

  private static PGPKeyPair newKey() throws Exception {
    final RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
    return new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
  }
}
