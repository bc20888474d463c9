/*
 * Stand-in for the host: versioned configuration models (see ModelloUtils).
 */
package org.sonatype.nexus.configuration;

import java.io.IOException;
import java.io.InputStream;

public final class ModelUtils
{
  private ModelUtils() {
  }

  /**
   * Reads the model version of a stored model.
   */
  public interface Versioned
  {
    String readVersion(InputStream input) throws IOException, CorruptModelException;
  }

  /**
   * A stored model that can't be parsed, or whose version can't be brought to the current one.
   */
  public static class CorruptModelException
      extends Exception
  {
    public CorruptModelException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }
}
