/*
 * Stand-in for the host: the coordinates of a file in the Maven 2 layout. The version is the
 * file's (timestamped for a deployed snapshot); the base version is its folder's.
 */
package org.sonatype.nexus.proxy.maven.gav;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gav
{
  public enum HashType
  {
    sha1, md5, sha256, sha512
  }

  public enum SignatureType
  {
    gpg
  }

  private static final Pattern TIMESTAMPED = Pattern.compile("(.*)-\\d{8}\\.\\d{6}-\\d+");

  private final String groupId;

  private final String artifactId;

  private final String version;

  private final String baseVersion;

  private final String classifier;

  private final String extension;

  private final boolean hash;

  private final HashType hashType;

  private final boolean signature;

  /**
   * The stub drops snapshotBuildNumber, snapshotTimeStamp, name and signatureType, while the
   * host's Gav keeps them and returns them through its own getters.
   */
  public Gav(final String groupId, final String artifactId, final String version, final String classifier,
             final String extension, final Integer snapshotBuildNumber, final Long snapshotTimeStamp,
             final String name, final boolean hash, final HashType hashType, final boolean signature,
             final SignatureType signatureType)
  {
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    final Matcher timestamped = TIMESTAMPED.matcher(version);
    this.baseVersion = timestamped.matches() ? timestamped.group(1) + "-SNAPSHOT" : version;
    this.classifier = classifier;
    this.extension = extension;
    this.hash = hash;
    this.hashType = hashType;
    this.signature = signature;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public String getVersion() {
    return version;
  }

  public String getBaseVersion() {
    return baseVersion;
  }

  public String getClassifier() {
    return classifier;
  }

  public String getExtension() {
    return extension;
  }

  public boolean isHash() {
    return hash;
  }

  public HashType getHashType() {
    return hashType;
  }

  public boolean isSignature() {
    return signature;
  }

  @Override
  public String toString() {
    return groupId + ":" + artifactId + ":" + version + (classifier != null ? ":" + classifier : "")
        + (extension != null ? ":" + extension : "");
  }
}
