/*
 * Stand-in for the host: its repository list (registry of repositories and targets, and the
 * configuration that creates, deletes and saves them). Kept in <work>/conf/repositories.xml
 * (XStream, the configuration.model classes), read at start; seeded by the Launcher.
 */
package org.sonatype.nexus.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.thoughtworks.xstream.XStream;
import org.sonatype.configuration.ConfigurationException;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.configuration.model.CRepository;
import org.sonatype.nexus.configuration.model.CRepositoryTarget;
import org.sonatype.nexus.configuration.model.Configuration;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.maven.M2GroupRepository;
import org.sonatype.nexus.proxy.maven.M2HostedRepository;
import org.sonatype.nexus.proxy.maven.gav.GavCalculator;
import org.sonatype.nexus.proxy.registry.ContentClass;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.registry.RepositoryTypeRegistry;
import org.sonatype.nexus.proxy.repository.AbstractRepository;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.local.FileLocalRepositoryStorage;
import org.sonatype.nexus.proxy.targets.Target;
import org.sonatype.nexus.proxy.targets.TargetRegistry;

/**
 * Keeps repositories and targets in two insertion-ordered maps. Both maps are filled at
 * construction from repositories.xml. saveConfiguration writes the whole file back after a target
 * is added or a repository is deleted, but not after createRepository. Unlike Nexus, which builds
 * a repository of whatever provider role the configuration names (proxies included), this registry
 * builds only Maven 2 group or hosted repositories.
 */
@Named
@Singleton
public class HostRepositories
    implements RepositoryRegistry, TargetRegistry, NexusConfiguration
{
  static final String FILE = "conf/repositories.xml";

  private final File work;

  private final RepositoryTypeRegistry typeRegistry;

  private final GavCalculator gavCalculator;

  private final XStream xstream = new XStream();

  private final Map<String, AbstractRepository> repositories = new LinkedHashMap<>();

  private final Map<String, Target> targets = new LinkedHashMap<>();

  @Inject
  public HostRepositories(@Named("${host.work}") final File work, final RepositoryTypeRegistry typeRegistry,
                          @Named("maven2") final GavCalculator gavCalculator)
      throws IOException
  {
    this.work = work;
    this.typeRegistry = typeRegistry;
    this.gavCalculator = gavCalculator;
    xstream.allowTypesByWildcard(new String[]{Configuration.class.getPackage().getName() + ".*"});
    xstream.alias("hostConfiguration", Configuration.class);
    xstream.alias("repository", CRepository.class);
    xstream.alias("target", CRepositoryTarget.class);
    final File file = new File(work, FILE);
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        final Configuration configuration = (Configuration) xstream.fromXML(in);
        for (CRepositoryTarget target : configuration.getRepositoryTargets()) {
          targets.put(target.getId(), new Target(target.getId(), target.getName(),
              contentClass(target.getContentClass()), target.getPatterns()));
        }
        for (CRepository repository : configuration.getRepositories()) {
          createRepository(repository);
        }
      }
    }
  }

  // RepositoryRegistry

  @Override
  public synchronized List<Repository> getRepositories() {
    return new ArrayList<>(repositories.values());
  }

  @Override
  public synchronized Repository getRepository(final String repositoryId) throws NoSuchRepositoryException {
    final Repository repository = repositories.get(repositoryId);
    if (repository == null) {
      throw new NoSuchRepositoryException("Repository with ID='" + repositoryId + "' not found");
    }
    return repository;
  }

  @Override
  public <T> T getRepositoryWithFacet(final String repositoryId, final Class<T> facet) throws NoSuchRepositoryException {
    final T repository = getRepository(repositoryId).adaptToFacet(facet);
    if (repository == null) {
      throw new NoSuchRepositoryException("Repository with ID='" + repositoryId + "' is not a " + facet.getSimpleName());
    }
    return repository;
  }

  @Override
  public synchronized boolean repositoryIdExists(final String repositoryId) {
    return repositories.containsKey(repositoryId);
  }

  @Override
  public List<GroupRepository> getGroupsOfRepository(final Repository repository) {
    final List<GroupRepository> groups = new ArrayList<>();
    for (Repository candidate : getRepositories()) {
      if (candidate instanceof GroupRepository group && group.getMemberRepositoryIds().contains(repository.getId())) {
        groups.add(group);
      }
    }
    return groups;
  }

  // TargetRegistry

  @Override
  public synchronized Target getRepositoryTarget(final String id) {
    return targets.get(id);
  }

  @Override
  public void addRepositoryTarget(final Target target) throws IOException {
    synchronized (this) {
      targets.put(target.getId(), target);
    }
    saveConfiguration();
  }

  @Override
  public synchronized Set<Target> getTargetsForContentClassPath(final ContentClass contentClass, final String path) {
    return targets.values().stream().filter(target -> target.isPathContained(contentClass, path))
        .collect(Collectors.toSet());
  }

  // NexusConfiguration

  @Override
  public synchronized void saveConfiguration() throws IOException {
    final Configuration configuration = new Configuration();
    repositories.values().forEach(repository -> configuration.getRepositories().add(repository.getCurrentConfiguration()));
    for (Target target : targets.values()) {
      final CRepositoryTarget saved = new CRepositoryTarget();
      saved.setId(target.getId());
      saved.setName(target.getName());
      saved.setContentClass(target.getContentClass().getId());
      saved.setPatterns(new ArrayList<>(target.getPatternTexts()));
      configuration.getRepositoryTargets().add(saved);
    }
    final String xml = xstream.toXML(configuration);
    final File file = new File(work, FILE);
    Files.createDirectories(file.getParentFile().toPath());
    Files.writeString(file.toPath(), xml);
  }

  @Override
  public synchronized Repository createRepository(final CRepository configuration) throws ConfigurationException {
    final String id = configuration.getId();
    if (id == null || id.isBlank() || repositories.containsKey(id)) {
      throw new ConfigurationException("Repository ID='" + id + "' is " + (id == null || id.isBlank() ? "missing" : "taken"), null);
    }
    final File storage = configuration.getLocalStorage() != null && configuration.getLocalStorage().getUrl() != null
        ? new File(URI.create(configuration.getLocalStorage().getUrl())) : new File(work, "storage/" + id);
    final FileLocalRepositoryStorage localStorage =
        new FileLocalRepositoryStorage(storage, new File(work, "attributes/" + id));
    // Any provider role other than the group one becomes a hosted repository, so a proxy or
    // virtual configuration is stored and served as hosted. Nexus would build a proxy or virtual
    // repository for it instead.
    final AbstractRepository repository = GroupRepository.class.getName().equals(configuration.getProviderRole())
        ? new M2GroupRepository(configuration, contentClass(configuration.getContentClass()), localStorage, this)
        : new M2HostedRepository(configuration, contentClass(configuration.getContentClass()), localStorage, gavCalculator);
    repositories.put(id, repository);
    return repository;
  }

  @Override
  public void deleteRepository(final String repositoryId, final boolean deleteStorage)
      throws NoSuchRepositoryException, IOException
  {
    final Repository repository = getRepository(repositoryId);
    for (GroupRepository group : getGroupsOfRepository(repository)) {
      group.removeMemberRepositoryId(repositoryId);
    }
    synchronized (this) {
      repositories.remove(repositoryId);
    }
    if (deleteStorage) {
      ((AbstractRepository) repository).getLocalStorage().deleteAll();
    }
    saveConfiguration();
  }

  @Override
  public File getTemporaryDirectory() {
    final File tmp = new File(work, "tmp");
    tmp.mkdirs();
    return tmp;
  }

  private ContentClass contentClass(final String id) {
    final ContentClass contentClass = typeRegistry.getRepositoryContentClass(Repository.class, id);
    if (contentClass == null) {
      throw new ConfigurationException("Unknown content class: " + id, null);
    }
    return contentClass;
  }
}
