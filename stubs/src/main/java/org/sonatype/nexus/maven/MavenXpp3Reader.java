/* Stand-in for the host: its POM reader (maven-model's reader does the work). */
package org.sonatype.nexus.maven;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.maven.model.Model;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class MavenXpp3Reader
{
  private final org.apache.maven.model.io.xpp3.MavenXpp3Reader reader = new org.apache.maven.model.io.xpp3.MavenXpp3Reader();

  public Model read(final Reader in) throws IOException, XmlPullParserException {
    return reader.read(in);
  }

  public Model read(final InputStream in) throws IOException, XmlPullParserException {
    return reader.read(in);
  }
}
