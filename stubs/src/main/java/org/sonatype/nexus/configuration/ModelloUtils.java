/*
 * Stand-in for the host: loads and saves a configuration model kept in an XML file. Load reads the
 * file's version, upgrades the file's text from that version to the current one through the given
 * upgraders, reads the result and, when it was upgraded, writes it back. Writes go to a temporary
 * file that then replaces the file, so a failed load or save leaves the file as it was.
 */
package org.sonatype.nexus.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.codehaus.plexus.util.xml.pull.MXParser;
import org.codehaus.plexus.util.xml.pull.XmlPullParser;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.configuration.ModelUtils.CorruptModelException;

public final class ModelloUtils
{
  private ModelloUtils() {
  }

  /**
   * The reader must also be {@link ModelUtils.Versioned}: its version is what the upgraders start from.
   */
  public static <E> E load(final String currentVersion, final File file, final ModelloModelReader<E> reader,
                           final ModelloModelUpgrader... upgraders)
      throws IOException, CorruptModelException
  {
    String version;
    try (InputStream in = new FileInputStream(file)) {
      version = ((ModelUtils.Versioned) reader).readVersion(in);
    }
    String text = Files.readString(file.toPath());
    final boolean upgrade = !currentVersion.equals(version);
    try {
      for (int steps = 0; !currentVersion.equals(version); steps++) {
        final ModelloModelUpgrader upgrader = from(version, upgraders);
        if (upgrader == null || steps == upgraders.length) {
          throw new CorruptModelException(file + ": no upgrade from version " + version + " to " + currentVersion, null);
        }
        final StringWriter out = new StringWriter();
        upgrader.doUpgrade(new StringReader(text), out);
        text = out.toString();
        version = upgrader.toVersion();
      }
      final E model = reader.doRead(new StringReader(text));
      if (upgrade) {
        write(file, text);
      }
      return model;
    }
    catch (XmlPullParserException e) {
      throw new CorruptModelException(file + ": " + e.getMessage(), e);
    }
  }

  public static <E> void save(final E model, final File file, final ModelloModelWriter<E> writer) throws IOException {
    final StringWriter out = new StringWriter();
    writer.write(out, model);
    write(file, out.toString());
  }

  private static ModelloModelUpgrader from(final String version, final ModelloModelUpgrader[] upgraders) {
    for (ModelloModelUpgrader upgrader : upgraders) {
      if (upgrader.fromVersion().equals(version)) {
        return upgrader;
      }
    }
    return null;
  }

  private static void write(final File file, final String text) throws IOException {
    Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
    final Path temp = new File(file.getPath() + ".tmp").toPath();
    Files.write(temp, text.getBytes(StandardCharsets.UTF_8));
    Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  public abstract static class ModelloModelReader<E>
  {
    public abstract E doRead(Reader reader) throws IOException, XmlPullParserException;
  }

  public abstract static class ModelloModelWriter<E>
  {
    public abstract void write(Writer writer, E model) throws IOException;
  }

  /**
   * Turns the text of a model of one version into the text of the next version.
   */
  public abstract static class ModelloModelUpgrader
  {
    private final String fromVersion;

    private final String toVersion;

    protected ModelloModelUpgrader(final String fromVersion, final String toVersion) {
      this.fromVersion = fromVersion;
      this.toVersion = toVersion;
    }

    public String fromVersion() {
      return fromVersion;
    }

    public String toVersion() {
      return toVersion;
    }

    public abstract void doUpgrade(Reader reader, Writer writer) throws IOException, XmlPullParserException;
  }

  /**
   * Reads the version from a child element of the root element.
   */
  public static class VersionedInFieldXmlModelloModelHelper
      implements ModelUtils.Versioned
  {
    private final String fieldName;

    public VersionedInFieldXmlModelloModelHelper(final String fieldName) {
      this.fieldName = fieldName;
    }

    @Override
    public String readVersion(final InputStream input) throws IOException, CorruptModelException {
      try {
        final XmlPullParser parser = new MXParser();
        parser.setInput(input, null);
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
          if (event == XmlPullParser.START_TAG && parser.getDepth() == 2 && fieldName.equals(parser.getName())) {
            return parser.nextText().trim();
          }
        }
        throw new CorruptModelException("No " + fieldName + " element", null);
      }
      catch (XmlPullParserException e) {
        throw new CorruptModelException(e.getMessage(), e);
      }
    }
  }
}
