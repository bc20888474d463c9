/*
 * Stand-in for the host: its start. Builds the injector from the component indexes of the host
 * stand-in and the plug-ins on the class path, seeds and opens the work folder, sets up Shiro from
 * the work folder's users, serves HTTP on 127.0.0.1 and runs until stopped.
 * A fresh work folder gets the users and the repository list (hosted releases, group public,
 * target any); the start prints the repositories.
 *
 * Settings (system properties): host.work (work folder, default target/host-work), host.port
 * (default 8081); every ${...} setting of a component is read from the system properties.
 */
package org.sonatype.nexus.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.Ini;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.ParameterKeys;
import org.eclipse.sisu.wire.WireModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.sisu.goodies.eventbus.EventBus;

public final class Launcher
{
  private static final Logger log = LoggerFactory.getLogger(Launcher.class);

  private final File work;

  private final Injector injector;

  private final HttpFront front;

  /** The loggers the customizers set (java.util.logging keeps loggers only weakly). */
  private final List<java.util.logging.Logger> customizedLoggers = new ArrayList<>();

  private Launcher(final File work, final int port) throws IOException {
    this.work = work.getAbsoluteFile();
    seed(this.work);

    final Map<String, String> settings = new HashMap<>();
    System.getProperties().forEach((key, value) -> settings.put(key.toString(), value.toString()));
    settings.put("host.work", this.work.getPath());
    front = new HttpFront(port);
    settings.put("host.port", String.valueOf(front.getPort()));

    SecurityUtils.setSecurityManager(
        new DefaultSecurityManager(new IniRealm(Ini.fromResourcePath(new File(this.work, HostSecuritySystem.FILE).getPath()))));

    injector = Guice.createInjector(new WireModule(
        binder -> binder.bind(ParameterKeys.PROPERTIES).toInstance(settings),
        new SpaceModule(new URLClassSpace(Launcher.class.getClassLoader()), BeanScanning.INDEX)));
    registerSubscribers();
    customizeLogging();

    front.start(injector.getInstance(BeanLocator.class).locate(Key.get(PlexusResource.class)));
    for (Repository repository : lookup(RepositoryRegistry.class).getRepositories()) {
      final GroupRepository group = repository.adaptToFacet(GroupRepository.class);
      log.info("Repository {}: {} {}{}", repository.getId(), group != null ? "group" : "hosted",
          repository.getRepositoryContentClass().getId(), group != null ? ", members " + group.getMemberRepositoryIds() : "");
    }
    log.info("Work folder: {}", this.work);
  }

  /**
   * Starts the host on the given work folder and port (0 takes a free one).
   */
  public static Launcher start(final File work, final int port) throws IOException {
    return new Launcher(work, port);
  }

  public static void main(final String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s - %5$s%6$s%n");
    start(new File(System.getProperty("host.work", "target/host-work")),
        Integer.parseInt(System.getProperty("host.port", "8081")));
    Thread.currentThread().join();
  }

  /**
   * The component of the given type, as the host hands it to the components that inject it.
   */
  public <T> T lookup(final Class<T> type) {
    return lookup(Key.get(type));
  }

  public <T> T lookup(final Class<T> type, final String name) {
    return lookup(Key.get(type, Names.named(name)));
  }

  private <T> T lookup(final Key<T> key) {
    return injector.getInstance(BeanLocator.class).locate(key).iterator().next().getValue();
  }

  public File getWorkDirectory() {
    return work;
  }

  public int getPort() {
    return front.getPort();
  }

  public void stop() {
    front.stop();
  }

  /**
   * A fresh work folder gets what a fresh host has; an existing one is kept as it is.
   */
  private static void seed(final File work) throws IOException {
    final File users = new File(work, HostSecuritySystem.FILE);
    if (!users.exists()) {
      Files.createDirectories(users.getParentFile().toPath());
      try (InputStream in = Launcher.class.getResourceAsStream("/security.ini")) {
        Files.copy(in, users.toPath());
      }
    }
    final File repositories = new File(work, HostRepositories.FILE);
    if (!repositories.exists()) {
      try (InputStream in = Launcher.class.getResourceAsStream("/repositories.xml")) {
        Files.copy(in, repositories.toPath());
      }
    }
  }

  /**
   * Every LogConfigurationCustomizer sets the levels of its loggers; DEFAULT is the host's level, INFO.
   */
  private void customizeLogging() {
    final Key<LogConfigurationCustomizer> key = Key.get(LogConfigurationCustomizer.class);
    for (BeanEntry<?, LogConfigurationCustomizer> bean : injector.getInstance(BeanLocator.class).locate(key)) {
      bean.getValue().customize((name, level) -> {
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
        logger.setLevel(java.util.logging.Level.INFO);
        customizedLoggers.add(logger);
      });
    }
  }

  /**
   * Every component with {@link Subscribe} methods gets the host's events.
   */
  private void registerSubscribers() {
    final EventBus eventBus = lookup(EventBus.class);
    for (BeanEntry<?, Object> bean : injector.getInstance(BeanLocator.class).locate(Key.get(Object.class))) {
      if (hasSubscribers(bean.getImplementationClass())) {
        eventBus.register(bean.getValue());
      }
    }
  }

  private static boolean hasSubscribers(final Class<?> type) {
    for (Method method : type.getMethods()) {
      if (method.isAnnotationPresent(Subscribe.class)) {
        return true;
      }
    }
    return false;
  }
}
