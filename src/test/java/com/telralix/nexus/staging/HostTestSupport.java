package com.telralix.nexus.staging;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.bootstrap.Launcher;

/**
 * Boots the host with the plug-in once per test class, as the start does: a temporary work folder
 * and a free port.
 */
public abstract class HostTestSupport
{
  @TempDir
  static Path work;

  protected static Launcher host;

  @BeforeAll
  static void startHost() throws Exception {
    host = Launcher.start(new File(work.toFile(), "host"), 0);
  }

  @AfterAll
  static void stopHost() {
    host.stop();
  }

  protected static <T> T lookup(final Class<T> type) {
    return host.lookup(type);
  }
}
