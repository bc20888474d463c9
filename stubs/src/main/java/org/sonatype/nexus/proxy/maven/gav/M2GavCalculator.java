/*
 * Stand-in for the host: the Maven 2 layout, groupId folders/artifactId/baseVersion/
 * artifactId-version[-classifier].extension[.asc][.sha1|.md5|.sha256|.sha512]; a deployed snapshot's
 * version is baseVersion with SNAPSHOT replaced by yyyyMMdd.HHmmss-buildNumber.
 */
package org.sonatype.nexus.proxy.maven.gav;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

@Named("maven2")
@Singleton
public class M2GavCalculator
    implements GavCalculator
{
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss");

  @Override
  public Gav pathToGav(final String path) {
    if (path == null) {
      return null;
    }
    final String[] parts = path.replaceFirst("^/+", "").split("/", -1);
    if (parts.length < 4 || Arrays.asList(parts).contains("") || M2ArtifactRecognizer.isMetadata(path)) {
      return null;
    }
    final String artifactId = parts[parts.length - 3];
    final String baseVersion = parts[parts.length - 2];
    String fileName = parts[parts.length - 1];
    Gav.HashType hashType = null;
    for (Gav.HashType type : Gav.HashType.values()) {
      if (fileName.endsWith("." + type)) {
        hashType = type;
        fileName = fileName.substring(0, fileName.length() - type.name().length() - 1);
        break;
      }
    }
    final boolean signature = fileName.endsWith(".asc");
    if (signature) {
      fileName = fileName.substring(0, fileName.length() - ".asc".length());
    }
    if (!fileName.startsWith(artifactId + "-")) {
      return null;
    }
    final String rest = fileName.substring(artifactId.length() + 1);
    String version = baseVersion;
    Integer buildNumber = null;
    Long timestamp = null;
    if (!rest.startsWith(baseVersion)) {
      final Matcher snapshot = Pattern.compile(Pattern.quote(baseVersion.replaceFirst("SNAPSHOT$", ""))
          + "(\\d{8}\\.\\d{6})-(\\d+)").matcher(rest);
      if (!baseVersion.endsWith("-SNAPSHOT") || !snapshot.lookingAt()) {
        return null;
      }
      version = snapshot.group();
      buildNumber = Integer.valueOf(snapshot.group(2));
      timestamp = LocalDateTime.parse(snapshot.group(1), TIMESTAMP).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
    final String tail = rest.substring(version.length());
    final int dot = tail.indexOf('.');
    if (dot < 0 || dot == tail.length() - 1 || (dot > 0 && (!tail.startsWith("-") || dot == 1))) {
      return null;
    }
    return new Gav(String.join(".", Arrays.asList(parts).subList(0, parts.length - 3)), artifactId, version,
        dot > 0 ? tail.substring(1, dot) : null, tail.substring(dot + 1), buildNumber, timestamp,
        parts[parts.length - 1], hashType != null, hashType, signature, signature ? Gav.SignatureType.gpg : null);
  }

  @Override
  public String gavToPath(final Gav gav) {
    final StringBuilder path = new StringBuilder("/").append(gav.getGroupId().replace('.', '/'))
        .append('/').append(gav.getArtifactId()).append('/').append(gav.getBaseVersion())
        .append('/').append(gav.getArtifactId()).append('-').append(gav.getVersion());
    if (gav.getClassifier() != null && !gav.getClassifier().isEmpty()) {
      path.append('-').append(gav.getClassifier());
    }
    if (gav.getExtension() != null) {
      path.append('.').append(gav.getExtension());
    }
    if (gav.isSignature()) {
      path.append(".asc");
    }
    if (gav.isHash()) {
      path.append('.').append(gav.getHashType() != null ? gav.getHashType() : Gav.HashType.sha1);
    }
    return path.toString();
  }
}
