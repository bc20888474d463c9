/*
 * Copies an uploaded bundle archive to a temporary jar and maps each of its entries onto a Maven
 * repository path. The constructor copies the upload, then reads the bundle's POM to derive a
 * /group/artifact/version/ base path and an artifactId-version.pom name. getMavenPath combines
 * these with entry names, and getInputStream reads entries from the jar. close releases the jar
 * and deletes the temporary copy, so it has to come after all reads.
 */
package com.telralix.nexus.staging.internal;

import com.google.common.collect.Lists;
import com.telralix.nexus.staging.StagingBundle;
import com.telralix.nexus.staging.StagingBundleException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.model.Model;
import org.codehaus.plexus.util.ReaderFactory;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.maven.MavenXpp3Reader;

public class DefaultStagingBundle
    implements StagingBundle
{
  private static final String POM_ENTRY_NAME = "pom.xml";

  /**
   * Entries whose names end with any of these suffixes are hidden from listEntryNames.
   */
  private static final String[] EXCLUSIONS = new String[]{"META-INF/MANIFEST.MF"};

  private JarFile bundleJar;

  /**
   * Set by buildBasePath and starts and ends with a slash, e.g. /org/example/demo/1.0/.
   */
  private String pathBase;

  private String groupId;

  private String artifactId;

  private String version;

  /**
   * Derived from artifactId and version, so it is only valid once buildBasePath has run.
   */
  private String pomName;

  public DefaultStagingBundle(final FileItem fileItem, final File tempDir) throws IOException, StagingBundleException {
    buildBundleJar(fileItem, tempDir);
    try {
      // If reading the POM fails, close deletes the temporary copy before the exception
      // propagates; buildBundleJar runs outside this guard.
      buildBasePath();
    }
    catch (IOException | StagingBundleException | RuntimeException e) {
      close();
      throw e;
    }
    // Has to follow buildBasePath, which supplies artifactId and version.
    buildPomName();
  }

  @Override
  public void close() throws IOException {
    bundleJar.close();
    // The jar's name is the temporary file's path, so this removes the copy made by
    // buildBundleJar.
    new File(bundleJar.getName()).delete();
  }

  @Override
  public List<String> listEntryNames() {
    List<String> result = Lists.newArrayList();
    for (Enumeration<JarEntry> entries = bundleJar.entries(); entries.hasMoreElements(); ) {
      ZipEntry entry = entries.nextElement();
      if (entry.isDirectory()) {
        continue;
      }
      if (isExcluded(entry.getName())) {
        continue;
      }
      result.add(entry.getName());
    }
    return result;
  }

  /**
   * Entries that are not POMs keep their in-jar name under pathBase, so demo-1.0.jar becomes
   * /org/example/demo/1.0/demo-1.0.jar; getEntry makes an unknown name throw.
   */
  @Override
  public String getMavenPath(final String entryName) throws StagingBundleException {
    if (isEntryNameAPom(entryName)) {
      return buildPomPath(entryName);
    }

    // fallback
    return pathBase + getEntry(entryName).getName();
  }

  @Override
  public InputStream getInputStream(final String entryName) throws StagingBundleException, IOException {
    return bundleJar.getInputStream(getEntry(entryName));
  }

  /**
   * Both the literal pom.xml and the derived POM name count as POMs, and so does anything that
   * starts with them, such as checksum files.
   */
  private boolean isEntryNameAPom(final String entryName) {
    if (entryName.startsWith(POM_ENTRY_NAME) || entryName.startsWith(pomName)) {
      return true;
    }
    else {
      return false;
    }
  }

  private String buildPomPath(final String entryName) {
    if (entryName.equals(POM_ENTRY_NAME) || entryName.equals(pomName)) {
      return pathBase + pomName;
    }

    // Suffixes carry over: with pomName demo-1.0.pom, pom.xml.sha1 maps to
    // /org/example/demo/1.0/demo-1.0.pom.sha1.
    if (entryName.startsWith(POM_ENTRY_NAME)) {
      return pathBase + pomName + entryName.substring(POM_ENTRY_NAME.length());
    }

    if (entryName.startsWith(pomName)) {
      return pathBase + pomName + entryName.substring(pomName.length());
    }

    // this might happen if _a_ pom is there, but name from it is not existing,
    // paths in this bundle not gonna confirm to Maven2 layout
    // FIXME: what to do? maybe generate?
    return null;
  }

  private boolean isExcluded(final String entryName) {
    for (String exclusion : EXCLUSIONS) {
      if (entryName.endsWith(exclusion)) {
        return true;
      }
    }
    return false;
  }

  private ZipEntry getEntry(final String entryName) throws StagingBundleException {
    final ZipEntry result = bundleJar.getEntry(entryName);
    if (result == null) {
      throw new StagingBundleException("No '" + entryName + "' found in bundle.");
    }
    return result;
  }

  private void buildBundleJar(final FileItem fileItem, final File tempDir) throws IOException, StagingBundleException {
    // Only the last path segment of the client-supplied name is used, via FilenameUtils.getName.
    final File tempJar = new File(tempDir, getFileItemName(fileItem));
    final File tempJarParent = tempJar.getCanonicalFile().getParentFile();
    // Rejects any name whose canonical location is not directly inside tempDir, such as .. which
    // resolves above it.
    if (tempJarParent == null || !tempJarParent.equals(tempDir.getCanonicalFile())) {
      throw new StagingBundleException("Invalid bundle file name '" + fileItem.getName() + "'.");
    }
    // A leftover file of the same name is deleted, so the copy starts from an empty file.
    if (tempJar.exists()) {
      tempJar.delete();
    }
    tempJar.createNewFile();

    try (InputStream input = fileItem.getInputStream(); OutputStream output = new FileOutputStream(tempJar)) {
      IOUtils.copy(input, output);
    }
    bundleJar = new JarFile(tempJar);
  }

  private String getFileItemName(final FileItem fileItem) {
    return FilenameUtils.getName(fileItem.getName());
  }

  private void buildBasePath() throws IOException, StagingBundleException {
    final ZipEntry pomEntry = findPomEntry();
    Model model = null;
    // ReaderFactory.newXmlReader takes the character encoding from the XML prolog.
    try (Reader reader = ReaderFactory.newXmlReader(bundleJar.getInputStream(pomEntry))) {
      model = new MavenXpp3Reader().read(reader);
    }
    catch (XmlPullParserException e) {
      throw new StagingBundleException("Failed to parse POM file.", e);
    }

    // groupId and version fall back to the parent section, where Maven lets a POM inherit them.
    groupId = model.getGroupId() == null ? model.getParent().getGroupId() : model.getGroupId();

    artifactId = model.getArtifactId();

    version = model.getVersion() == null ? model.getParent().getVersion() : model.getVersion();

    // Dots in groupId become directories, so org.example, demo and 1.0 give
    // /org/example/demo/1.0/.
    StringBuilder path = new StringBuilder("/");
    path.append(groupId.replaceAll("\\.", "/"));
    path.append("/");
    path.append(artifactId);
    path.append("/");
    path.append(version);
    path.append("/");

    pathBase = path.toString();
  }

  /**
   * A top-level pom.xml wins; otherwise the first entry ending in .pom, at any depth, is taken in
   * the jar's enumeration order.
   */
  private ZipEntry findPomEntry() throws StagingBundleException {
    // look for pom.xml
    final ZipEntry stdName = bundleJar.getEntry(POM_ENTRY_NAME);
    if (stdName != null) {
      return stdName;
    }

    // look for any *.pom file
    for (Enumeration<JarEntry> entries = bundleJar.entries(); entries.hasMoreElements(); ) {
      JarEntry entry = entries.nextElement();
      if (entry.getName().endsWith(".pom")) {
        return entry;
      }
    }
    throw new StagingBundleException("No " + POM_ENTRY_NAME + " or *.pom file found in bundle.");
  }

  private void buildPomName() {
    pomName = artifactId + "-" + version + ".pom";
  }
}
