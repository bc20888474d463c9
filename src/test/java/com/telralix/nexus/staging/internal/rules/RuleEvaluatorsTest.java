/*
 * Tests each staging rule evaluator against repositories filled with artifacts made in the test,
 * using the helpers of RulesTestSupport. failures(type, repository, state, target) runs the
 * evaluator for a rule type id at a repository state with an optional target repository. It
 * returns the failure messages in order, and a passing run is compared with the empty list. A few
 * evaluators are built directly instead, to try constructor options such as checksum lists, key
 * servers and traversal depth.
 */
package com.telralix.nexus.staging.internal.rules;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import com.telralix.nexus.pgp.PGPKeyManager;
import com.telralix.nexus.staging.internal.rules.ChecksumStagingRuleEvaluator.Checksum;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.Repository;

import static com.telralix.nexus.staging.internal.RepositoryState.closed;
import static com.telralix.nexus.staging.internal.RepositoryState.promoted;
import static com.telralix.nexus.staging.internal.RepositoryState.released;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each evaluator over a repository of artifacts made here, built as the rule factory builds it.
 */
class RuleEvaluatorsTest
    extends RulesTestSupport
{
  /**
   * Comparing with an empty list, rather than checking emptiness, prints any unexpected messages
   * when an assertion fails.
   */
  private static final List<String> NONE = List.of();

  @Test
  void aCompleteSignedReleasePassesEveryRule() throws Exception {
    final Repository repository = release("good");
    // These rules are all checked at the closed state with no target repository.
    for (String type : Arrays.asList("checksum-staging", "javadoc-staging", "sources-staging", "signature-staging",
        "pom-staging", "no-release-repo-staging", "no-system-scope-in-pom-staging",
        "no-traversal-paths-in-archive-file", "uniq-staging", "no-promotion-allowed-staging",
        "no-release-allowed-staging")) {
      // The type is passed as the message, so a failing assertion names the rule.
      assertEquals(NONE, failures(type, repository, closed, null), type);
    }
    // The write policy needs a release target; the good release's artifacts are not yet in
    // releases, so nothing fails.
    assertEquals(NONE, failures("RepositoryWritePolicy", repository, released, releases()));
  }

  @Test
  void checksumFailsOnAWrongAndAMissingChecksum() throws Exception {
    final Repository repository = release("checksum");
    // A SHA-1 file whose hash does not match is reported as INVALID, and a deleted MD5 file as
    // Required, in that order.
    store(repository, BASE + ".jar.sha1", "0123abcd  lib-1.0.jar".getBytes(StandardCharsets.UTF_8));
    delete(repository, BASE + ".jar.md5");
    assertEquals(List.of("INVALID SHA-1: '" + BASE + ".jar.sha1'", "Required MD5: '" + BASE + ".jar.md5'"),
        failures("checksum-staging", repository, closed, null));
  }

  @Test
  void checksumOptionsAskForOneOfAndForbid() throws Exception {
    final Repository repository = repository("options");
    put(repository, BASE + ".jar", zip("a"));
    final ChecksumStagingRuleEvaluator.Configuration configuration =
        new ChecksumStagingRuleEvaluator.Configuration("sha_1,,md5", "sha_256,SHA_512", "md5");
    assertEquals(List.of(Checksum.SHA_1, Checksum.MD5), configuration.required);
    final ChecksumStagingRuleEvaluator evaluator =
        new ChecksumStagingRuleEvaluator(host.lookup(GavCalculator.class, "maven2"), configuration);
    final String forbidden = "Forbidden MD5: '" + BASE + ".jar.md5'";
    // Before any SHA-256 or SHA-512 file exists, the one-of group fails, naming every file that
    // would satisfy it.
    assertEquals(List.of("Requires one-of SHA-256: " + BASE + ".jar.sha256, SHA-512: " + BASE + ".jar.sha512",
        forbidden), failures(evaluator, "checksum-staging", repository));
    // A correct SHA-256 hex digest satisfies the one-of group on its own, leaving only the
    // forbidden MD5.
    store(repository, BASE + ".jar.sha256",
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip("a"))).getBytes(StandardCharsets.UTF_8));
    assertEquals(List.of(forbidden), failures(evaluator, "checksum-staging", repository));
  }

  @Test
  void javadocFailsWithoutJavadocJarOrMainJarAndOnAnIllegalPom() throws Exception {
    // The three failures come in order: the broken POM, the missing javadoc jar for lib, and the
    // jar-packaged POM that has no jar.
    final List<String> failures = failures("javadoc-staging", missingJars("javadoc"), closed, null);
    assertEquals(3, failures.size());
    // Only the prefix is checked, because the parser's error text follows it.
    assertTrue(failures.get(0).startsWith("Illegal POM: /org/ex/bad/1.0/bad-1.0.pom "), failures.get(0));
    assertEquals(List.of("Missing: no javadoc jar found in folder '" + DIR + "'",
        "Missing: no main jar artifact found in folder '/org/ex/nojar/1.0'"), failures.subList(1, 3));
  }

  @Test
  void sourcesFailsWithoutSourcesJarOrMainJar() throws Exception {
    final List<String> failures = failures("sources-staging", missingJars("sources"), closed, null);
    // The first entry is the broken POM's failure, which is not checked here.
    assertEquals(List.of("Missing: no sources jar found in folder '" + DIR + "'",
        "Missing: no main jar artifact found in folder '/org/ex/nojar/1.0'"), failures.subList(1, 3));
  }

  /**
   * lib-1.0 without its javadoc and sources jars; a jar POM without jar; a broken POM.
   */
  private Repository missingJars(final String id) throws Exception {
    final Repository repository = release(id);
    delete(repository, BASE + "-javadoc.jar");
    delete(repository, BASE + "-sources.jar");
    put(repository, "/org/ex/nojar/1.0/nojar-1.0.pom", pom("<packaging>jar</packaging>"));
    // The mismatched closing tag makes the POM unparsable.
    put(repository, "/org/ex/bad/1.0/bad-1.0.pom", "<project></projekt>".getBytes(StandardCharsets.UTF_8));
    return repository;
  }

  @Test
  void docsAreOnlyAskedOfJarPackagingWithClasses() throws Exception {
    final Repository repository = repository("docs");
    // The jar holds only readme.txt and the parent is pom-packaged, so neither needs javadoc or
    // sources.
    put(repository, BASE + ".pom", pom("<packaging>jar</packaging>"));
    put(repository, BASE + ".jar", zip("readme.txt"));
    put(repository, "/org/ex/parent/1.0/parent-1.0.pom", pom("<packaging>pom</packaging>"));
    assertEquals(NONE, failures("javadoc-staging", repository, closed, null));
    assertEquals(NONE, failures("sources-staging", repository, closed, null));
  }

  @Test
  void signatureFailsOnInvalidMissingAndUnknownKeySignatures() throws Exception {
    final Repository repository = release("signature");
    // The jar's signature is made over other bytes, the sources signature is removed, and the
    // javadoc jar is signed by a key the keyring does not hold.
    store(repository, BASE + ".jar.asc", sign(key, zip("other")));
    delete(repository, BASE + "-sources.jar.asc");
    store(repository, BASE + "-javadoc.jar.asc", sign(unknownKey, zip("index.html")));
    // a directory named like a site descriptor doesn't exempt an xml artifact
    store(repository, "/org/website/app/1.0/app-1.0.xml", "<app/>".getBytes(StandardCharsets.UTF_8));
    // The keyring file itself serves as the key server, so its URI is what the message links to.
    final String server = keyringFile().toURI().toString();
    // The key id is printed as 16 upper-case hex digits, padded with zeros.
    final String unknown = "No public key: Key with id: (" + String.format("%016X", unknownKey.getKeyID()) + ") was not able to be ";
    assertEquals(List.of(
        unknown + "located on <a href=\"" + server + "\">" + server + "</a>. Upload your public key and try the operation again.",
        "Missing Signature: '" + BASE + "-sources.jar.asc' does not exist for 'lib-1.0-sources.jar'.",
        "Invalid Signature: '" + BASE + ".jar.asc' is not a valid signature for 'lib-1.0.jar'.",
        "Missing Signature: '/org/website/app/1.0/app-1.0.xml.asc' does not exist for 'app-1.0.xml'."),
        failures("signature-staging", repository, closed, null));

    // no key servers: the unknown key still fails
    delete(repository, "/org/website/app/1.0/app-1.0.xml");
    // With an empty key server list, the message ends after "located" and has no link.
    final SignatureStagingRuleEvaluator noServers = new SignatureStagingRuleEvaluator(lookup(PGPKeyManager.class),
        host.lookup(GavCalculator.class, "maven2"), List::of, "");
    // contains is used because the invalid and missing signature failures are still there.
    assertTrue(failures(noServers, "signature-staging", repository)
        .contains(unknown + "located. Upload your public key and try the operation again."));
  }

  @Test
  void signatureSkipsAllowListedFilesAndReportsAnUnreadableKeyring() throws Exception {
    // The .sha256 file, the site descriptor and maven-metadata.xml have no .asc, yet the run
    // passes.
    final Repository repository = repository("allowlist");
    store(repository, BASE + ".jar", zip("a"));
    store(repository, BASE + ".jar.asc", sign(key, zip("a")));
    store(repository, BASE + ".jar.sha256", "x".getBytes(StandardCharsets.UTF_8));
    store(repository, BASE + "-site.xml", "<site/>".getBytes(StandardCharsets.UTF_8));
    store(repository, "/org/ex/lib/maven-metadata.xml", "<metadata/>".getBytes(StandardCharsets.UTF_8));
    assertEquals(NONE, failures("signature-staging", repository, closed, null));
    try {
      // Overwriting the keyring with bytes that cannot be read turns every check into one general
      // failure for the signed jar.
      Files.write(keyringFile().toPath(), new byte[]{(byte) 0x99, 0, 3, 9, 9, 9});
      assertEquals(List.of("Failed to validate the pgp signature of '" + BASE + ".jar', check the logs."),
          failures("signature-staging", repository, closed, null));
    }
    finally {
      // The keyring is restored in finally so that later tests still verify against key.
      keyring(key.getPublicKey());
    }
  }

  private static File keyringFile() {
    return new File(host.getWorkDirectory(), "conf/pubring.asc");
  }

  @Test
  void pomFailsWithoutProjectInformationAndOnDynamicVersions() throws Exception {
    final Repository repository = repository("pom");
    put(repository, BASE + ".pom",
        pom("<dependencies><dependency><groupId>g</groupId><artifactId>a</artifactId><version>1.0+</version></dependency></dependencies>"));
    // All the POM problems join into one failure separated by commas, and the dynamic version
    // message contains a line break.
    assertEquals(List.of("Invalid POM: " + BASE + ".pom: Project name missing, Project description missing, "
            + "Project URL missing, License information missing, SCM URL missing, Developer information missing, "
            + "Invalid version for Dependency {groupId=g, artifactId=a, version=1.0+, type=jar} - uses invalid dynamic "
            + "version syntax.\nReplace with a fixed version or standard mathematical notation e.g., [1.5,) for "
            + "version 1.5 and higher."),
        failures("pom-staging", repository, closed, null));
  }

  @Test
  void noReleaseRepoFailsOnReleaseRepositories() throws Exception {
    final Repository repository = repository("norelease");
    // COMPLETE supplies the project information, so only the repository entries can fail.
    put(repository, BASE + ".pom", pom(COMPLETE + "<repositories><repository><id>r</id><url>http://r</url></repository>"
        + "</repositories><pluginRepositories><pluginRepository><id>p</id><url>http://p</url></pluginRepository>"
        + "</pluginRepositories>"));
    assertEquals(List.of("Illegal POM: " + BASE + ".pom: Release repository is not allowed, "
        + "Release plugin repository is not allowed"), failures("no-release-repo-staging", repository, closed, null));
  }

  @Test
  void pomRulesSkipParentedPomsAndSnapshotOnlyRepositories() throws Exception {
    final Repository repository = repository("pomrules");
    // The parent exempts the POM from pom-staging, and the repository with releases disabled does
    // not count as a release repository.
    put(repository, BASE + ".pom", pom("<parent><groupId>org.ex</groupId><artifactId>p</artifactId><version>1</version>"
        + "</parent><repositories><repository><id>s</id><url>http://s</url><releases><enabled>false</enabled>"
        + "</releases></repository></repositories>"));
    assertEquals(NONE, failures("pom-staging", repository, closed, null));
    assertEquals(NONE, failures("no-release-repo-staging", repository, closed, null));
  }

  @Test
  void noSystemScopeFailsOnSystemDependenciesAndUnparsablePoms() throws Exception {
    final Repository repository = repository("scope");
    // SYSTEM in dependency management and system in dependencies both fail, so the scope match
    // ignores case; the direct dependency is reported first.
    put(repository, BASE + ".pom", pom("<dependencyManagement><dependencies><dependency><groupId>g</groupId>"
        + "<artifactId>b</artifactId><version>1</version><scope>SYSTEM</scope></dependency></dependencies>"
        + "</dependencyManagement><dependencies><dependency><groupId>g</groupId><artifactId>a</artifactId>"
        + "<version>1</version><scope>system</scope></dependency></dependencies>"));
    // An unparsable POM is reported as a parsing error under the same rule.
    put(repository, "/org/ex/lib/2.0/lib-2.0.pom", "<project></projekt>".getBytes(StandardCharsets.UTF_8));
    final List<String> failures = failures("no-system-scope-in-pom-staging", repository, closed, null);
    assertEquals("Banned scopes in POM: " + BASE + ".pom: Dependency g:a:1:jar has banned scope, "
        + "Managed dependency g:b:1:jar has banned scope", failures.get(0));
    assertTrue(failures.get(1).startsWith("Banned scopes in POM: /org/ex/lib/2.0/lib-2.0.pom: Parsing Error: "),
        failures.get(1));
  }

  @Test
  void noTraversalFailsOnEntriesLeavingTheFolderTwice() throws Exception {
    final Repository repository = repository("traversal");
    // With the default evaluator, ../one (one level up) passes, but a/../../../two fails: a goes
    // one level down and the three .. go three up, ending two levels above.
    put(repository, "/org/ex/dist/1.0/dist-1.0.zip", zip("ok/a", "../one", "a/../../../two"));
    // ../../three also ends two levels above, inside a gzip-compressed tar.
    put(repository, "/org/ex/dist/1.0/dist-1.0.tar.gz", tar("../../three", new byte[1], true));
    assertEquals(List.of("Illegal path in archive file(/org/ex/dist/1.0/dist-1.0.tar.gz): ../../three",
            "Illegal path in archive file(/org/ex/dist/1.0/dist-1.0.zip): a/../../../two"),
        failures("no-traversal-paths-in-archive-file", repository, closed, null));
  }

  @Test
  void noTraversalDepthAndUnreadableArchives() throws Exception {
    final Repository repository = repository("depth");
    put(repository, "/org/ex/dist/1.0/dist-1.0.zip", zip("../one"));
    // The 1000-byte entry follows its 512-byte header, so cutting the archive to 700 bytes leaves
    // the entry incomplete.
    put(repository, "/org/ex/dist/1.0/dist-1.0.tar", Arrays.copyOf(tar("x", new byte[1000], false), 700));
    assertEquals(List.of("Unable to process file /org/ex/dist/1.0/dist-1.0.tar: Truncated TAR archive",
            "Illegal path in archive file(/org/ex/dist/1.0/dist-1.0.zip): ../one"),
        failures(new NoTraversalPathsInArchiveFileRuleEvaluator(0), "no-traversal-paths-in-archive-file", repository));
  }

  private static byte[] tar(final String entry, final byte[] content, final boolean gzip) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // When gzip is set, the tar stream writes through a gzip stream into the same byte buffer.
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(gzip ? new GzipCompressorOutputStream(out) : out)) {
      final TarArchiveEntry tarEntry = new TarArchiveEntry(entry);
      // The entry size must be set before putArchiveEntry, because the tar header records it.
      tarEntry.setSize(content.length);
      tar.putArchiveEntry(tarEntry);
      tar.write(content);
      tar.closeArchiveEntry();
    }
    // The try block has closed the streams by now, which writes the tar end blocks and the gzip
    // trailer into the buffer.
    return out.toByteArray();
  }

  @Test
  void uniqFailsOnAGavOrContentFoundInAnotherRepository() throws Exception {
    final Repository repository = release("uniq");
    // new-2.0.jar has the same content as old-1.0.jar in other, while lib-1.0 matches other's copy
    // by coordinates alone; both are reported.
    put(repository, "/org/ex/new/2.0/new-2.0.jar", zip("same"));
    final Repository other = repository("other");
    put(other, BASE + ".jar", zip("org/ex/Older.class"));
    put(other, "/org/ex/old/1.0/old-1.0.jar", zip("same"));
    assertEquals(List.of("Artifact is not unique: 'org.ex:lib:1.0' exists in repository 'other' ",
            "Artifact is not unique: 'org.ex:old:1.0' in repository 'other' is same as '/org/ex/new/2.0/new-2.0.jar'"),
        failures("uniq-staging", repository, closed, null));
  }

  @Test
  void uniqAllowsContentOfSnapshotsAndChecksOnlyPomPackagedPoms() throws Exception {
    // Content that matches only a snapshot is allowed, but the pom-packaged lib POM still clashes
    // with lib-1.0 in other2.
    final Repository repository = repository("uniq2");
    put(repository, "/org/ex/new/2.0/new-2.0.jar", zip("snap"));
    put(repository, "/org/ex/lib/1.0/lib-1.0.pom", pom("<packaging>pom</packaging>"));
    final Repository other = repository("other2");
    put(other, "/org/ex/snap/1.0-SNAPSHOT/snap-1.0-SNAPSHOT.jar", zip("snap"));
    put(other, "/org/ex/lib/1.0/lib-1.0.jar", zip("org/ex/Older.class"));
    assertEquals(List.of("Artifact is not unique: 'org.ex:lib:1.0' exists in repository 'other2' "),
        failures("uniq-staging", repository, closed, null));
  }

  @Test
  void noPromotionAllowedFailsOnPromotion() throws Exception {
    // This rule fails only at the promoted state.
    assertEquals(List.of("Promotion not allowed by rule."),
        failures("no-promotion-allowed-staging", repository("nopromotion"), promoted, null));
  }

  @Test
  void noReleaseAllowedFailsOnRelease() throws Exception {
    assertEquals(List.of("Release not allowed by rule."),
        failures("no-release-allowed-staging", repository("noreleaseallowed"), released, null));
  }

  @Test
  void writePolicyFailsOnArtifactsAWriteOnceTargetHolds() throws Exception {
    // wp-1.0.jar is already in releases, which does not allow updating it. The same artifact in a
    // writable target passes.
    final Repository repository = release("writeonce");
    put(repository, "/org/ex/wp/1.0/wp-1.0.jar", zip("wp"));
    put(releases(), "/org/ex/wp/1.0/wp-1.0.jar", zip("wp"));
    assertEquals(List.of("Artifact updating: Repository ='releases:Releases' does not allow updating "
        + "artifact='/org/ex/wp/1.0/wp-1.0.jar'"), failures("RepositoryWritePolicy", repository, released, releases()));
    final Repository writable = repository("writable");
    put(writable, "/org/ex/wp/1.0/wp-1.0.jar", zip("wp"));
    assertEquals(NONE, failures("RepositoryWritePolicy", repository, released, writable));
  }

  /**
   * The host's own releases repository, used as the release target.
   */
  private static Repository releases() throws Exception {
    return lookup(RepositoryRegistry.class).getRepository("releases");
  }
}
