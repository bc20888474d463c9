/*
 * Serves staging move and delete requests by running a component search built from the request's
 * query parameters and then acting on every hit. A move validates the destination first: it must
 * resolve to a hosted repository that has a component director for its format and whose recipe
 * allows moves in. It then searches, maps each hit's component id to its source repository, and
 * checks permissions, source types, matching formats and per-component verification before moving
 * anything. A delete searches, checks per-asset delete permission, then deletes each hit through
 * its repository's ComponentMaintenance facet. Both public methods run only when the lifecycle
 * state is STARTED.
 */
package com.telralix.nexus.staging.internal.orient;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.orientechnologies.orient.core.id.ORID;
import com.telralix.nexus.staging.internal.BadRequestStagingException;
import com.telralix.nexus.staging.internal.NotFoundStagingException;
import com.telralix.nexus.staging.internal.PermissionStagingException;
import com.telralix.nexus.staging.internal.StagingService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.core.UriInfo;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.Entity;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.entity.EntityMetadata;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.entity.AttachedEntityId;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.cma.ComponentResponseUtils;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.search.SearchUtils;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.RepositoryViewPermission;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetVariableResolver;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.ComponentDirector;
import org.sonatype.nexus.repository.storage.ComponentMaintenance;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.security.SecurityHelper;

import static com.google.common.base.Preconditions.checkNotNull;

@Named("orient")
@Singleton
@Priority(Integer.MAX_VALUE)
public class OrientStagingService
    extends StateGuardLifecycleSupport
    implements StagingService
{
  /**
   * Only "hosted" repositories are accepted as source or destination; a repository that cannot be
   * resolved, or has no type, also counts as unsupported because repoTypeNotSupported falls back
   * to TRUE.
   */
  private static final Set<String> SUPPORTED_REPO_TYPES = ImmutableSet.of("hosted");

  private static final String REPOSITORY = "repository";

  private static final String TYPE = "type";

  private static final String FORMAT = "format";

  private static final String SOURCE = "source";

  private static final String GROUP = "group";

  private static final String NAME = "name";

  private static final String VERSION = "version";

  private static final String ID = "id";

  /**
   * Placeholder put into error details when a repository's format or type cannot be resolved, so
   * the detail map never receives a null value.
   */
  private static final String N_A = "n/a";

  private static final String DESTINATION = "destination";

  private static final String COMPONENT = "component";

  private static final String COMPONENTS_MOVED = "components moved";

  private static final String COMPONENTS_DELETED = "components deleted";

  private final RepositoryManager repositoryManager;

  private final SearchService searchService;

  private final BucketStore bucketStore;

  private final OrientStagingComponentManager componentManager;

  /**
   * Keyed by repository format value; validComponentDirector looks up the destination's format
   * here, and a format with no entry is rejected with a 400.
   */
  private final Map<String, ComponentDirector> componentDirectors;

  private final SearchUtils searchUtils;

  private final SecurityHelper securityHelper;

  private final ContentPermissionChecker permissionsChecker;

  private final VariableResolverAdapterManager variableResolverAdapterManager;

  @Inject
  public OrientStagingService(final RepositoryManager repositoryManager,
                              final SearchService searchService,
                              final BucketStore bucketStore,
                              final OrientStagingComponentManager componentManager,
                              final Map<String, ComponentDirector> componentDirectors,
                              final SearchUtils searchUtils,
                              final SecurityHelper securityHelper,
                              final ContentPermissionChecker permissionsChecker,
                              final VariableResolverAdapterManager variableResolverAdapterManager)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.searchService = checkNotNull(searchService);
    this.bucketStore = checkNotNull(bucketStore);
    this.componentManager = checkNotNull(componentManager);
    this.componentDirectors = checkNotNull(componentDirectors);
    this.searchUtils = checkNotNull(searchUtils);
    this.securityHelper = checkNotNull(securityHelper);
    this.permissionsChecker = checkNotNull(permissionsChecker);
    this.variableResolverAdapterManager = checkNotNull(variableResolverAdapterManager);
  }

  /**
   * Destination checks run before the search, so a bad destination fails without querying the
   * index. No component is passed to componentManager.move until every check below has passed
   * without throwing.
   */
  @Override
  @Guarded(by = "STARTED")
  public Map<String, Object> move(final String destinationRepository, final UriInfo uriInfo) {
    log.debug("Invoking move: {}", uriInfo.getAbsolutePath().toString());
    log.debug("Query parameters: {}", uriInfo.getQueryParameters());

    // validate and get destination
    Repository destination = validDestinationRepository(destinationRepository);
    checkForDestinationRepositoryTypeSupport(destination);
    ComponentDirector componentDirector = validComponentDirector(destination);

    // returns 400 if the repository recipe does not support move
    checkAllowMoveTo(componentDirector, destination);

    // search for components
    Iterable<ComponentSearchResult> searchHits = browse(uriInfo);

    // returns 404 if no components found in the search
    checkComponentsFound(destinationRepository, uriInfo, searchHits);

    // Maps component id to source repository name, e.g. hits c1 in "dev", c2 in "dev", c3 in "qa"
    // give {c1→dev, c2→dev, c3→qa}. Collectors.toMap throws IllegalStateException if the same id
    // appears twice.
    Map<String, String> hits = StreamSupport.stream(searchHits.spliterator(), false)
        .collect(Collectors.toMap(ComponentSearchResult::getId, ComponentSearchResult::getRepositoryName));

    // extract sources
    Set<String> sources = Sets.newHashSet(hits.values());

    // check to see if user can remove components from source
    checkMoveFromPermissions(sources, hits);

    // check to see if user can write components to destination
    checkMoveToPermissions(destination, hits);

    // return 400 if the source repository type not supported
    checkForSourceRepositoryTypeSupport(sources);

    // return 400 if source and destination repositories formats don't match
    checkForCrossFormatMoves(destinationRepository, sources);

    // return 400 if the move does not support a source repository
    checkAllowMoveFrom(componentDirector, sources);

    // return 400 if any component may not be moved to the destination repository
    checkAllowMoveTo(hits, destination, componentDirector);

    // do the move and return the list of moved components
    List<Map<String, String>> moved = doMove(hits, destination, componentDirector);
    // Receives only the components doMove actually moved, so hits skipped because they vanished
    // are not reported to the director.
    componentDirector.afterMove(moved, destination);

    // The response holds the destination name plus one description map per moved component, each
    // carrying its id when the component is attached.
    return map(DESTINATION, destinationRepository, COMPONENTS_MOVED, moved);
  }

  /**
   * Unlike move, delete has no repository type, format or recipe checks: any search hit is deleted
   * as long as the user may delete every one of its assets.
   */
  @Override
  @Guarded(by = "STARTED")
  public Map<String, Object> delete(final UriInfo uriInfo) {
    // search for components
    Iterable<ComponentSearchResult> searchHits = browse(uriInfo);

    // returns 404 if no components found in the search
    if (Iterables.isEmpty(searchHits)) {
      throw new NotFoundStagingException("No components found", map("query parameters", uriInfo.getQueryParameters()));
    }

    // extract repository
    Map<String, Map<String, String>> hits = StreamSupport.stream(searchHits.spliterator(), false)
        .collect(Collectors.toMap(ComponentSearchResult::getId, this::hitForDelete));

    // check to see if user can remove components from source
    checkAllowDelete(hits);

    // do the delete and return the list of deleted components
    List<Map<String, String>> deleted = new ArrayList<>();
    // Each component id string is wrapped in a DetachedEntityId and deleted through the
    // ComponentMaintenance facet of the repository named in that hit.
    for (Entry<String, Map<String, String>> hit : hits.entrySet()) {
      log.debug("Processing search hit for deletion: {}", hit);
      Repository repository = getRepository(hit.getValue().get(REPOSITORY));
      repository.facet(ComponentMaintenance.class).deleteComponent(new DetachedEntityId(hit.getKey()));
      deleted.add(hit.getValue());
    }

    return map(COMPONENTS_DELETED, deleted);
  }

  /**
   * Repository-wide check: asks the security helper whether the current subject holds the view
   * permission for this repository and action.
   */
  private boolean isPermitted(final Repository repository, final String action) {
    return securityHelper.allPermitted(new RepositoryViewPermission(repository, action));
  }

  /**
   * Resolves each name to its repository and requires the permission on all of them; an empty set
   * yields true because allMatch on an empty stream is true.
   */
  private boolean allPermitted(final Set<String> repositoryNames, final String action) {
    return repositoryNames.stream().map(this::getRepository).allMatch(r -> isPermitted(r, action));
  }

  /**
   * Content-selector check per asset: the format's variable resolver is cast to
   * AssetVariableResolver to build each asset's variable source, and every asset must pass. A
   * component with no assets passes, since allMatch on an empty list is true.
   */
  private boolean isPermitted(final Repository repository, final List<Asset> assets, final String action) {
    String format = repository.getFormat().getValue();
    AssetVariableResolver adapter = (AssetVariableResolver) variableResolverAdapterManager.get(format);
    return assets.stream().allMatch(a -> permissionsChecker.isPermitted(repository.getName(),
        format, action, adapter.fromAsset(a)));
  }

  /**
   * Always checks asset by asset, with no repository-wide shortcut as in the move checks. The
   * stream is lazy and findFirst short-circuits, so assets are loaded only until the first denied
   * component, and the exception carries that hit's description map; which failing hit is reported
   * depends on the map's iteration order.
   */
  private void checkAllowDelete(final Map<String, Map<String, String>> hits) {
    hits.entrySet()
        .stream()
        .filter(hit -> {
          Repository source = getRepository(hit.getValue().get(REPOSITORY));
          EntityId componentId = new DetachedEntityId(hit.getKey());
          Entry<Component, List<Asset>> entry = getComponentAssets(source, componentId);
          return !isPermitted(source, entry.getValue(), "delete");
        })
        .map(hit -> new PermissionStagingException("Delete not permitted", hit.getValue()))
        .findFirst()
        .ifPresent(e -> {
          throw e;
        });
  }

  /**
   * Both lookups must succeed: the bucket store must hold an entity with metadata for the name and
   * the repository manager must return a repository. The entity id is used only as this presence
   * check.
   */
  private Repository validDestinationRepository(final String destination) {
    Optional<EntityId> optEntityId = entityIdFor(destination);
    Optional<Repository> destRepo = repositoryFor(destination);
    if (!optEntityId.isPresent() || !destRepo.isPresent()) {
      throw new BadRequestStagingException("Destination repository not found", map(REPOSITORY, destination));
    }
    return destRepo.get();
  }

  /**
   * For example, a destination of type "group" is not in SUPPORTED_REPO_TYPES, so this throws a
   * 400 whose details are {repository: name, type: "group"}.
   */
  private void checkForDestinationRepositoryTypeSupport(final Repository destination) {
    if (repoTypeNotSupported(destination)) {
      throw new BadRequestStagingException(
          "Destination repository type not supported",
          map(
              REPOSITORY, destination.getName(),
              TYPE, repoTypeFor(destination).orElse(N_A)
          )
      );
    }
  }

  /**
   * Chains format, format value and director lookup; if no director is registered for the
   * destination's format the Optional is empty and the 400 reports that format.
   */
  private ComponentDirector validComponentDirector(final Repository destination) {
    return Optional.of(destination)
        .map(Repository::getFormat)
        .map(Format::getValue)
        .map(componentDirectors::get)
        .orElseThrow(() ->
            new BadRequestStagingException(
                "Destination repository format not supported",
                map(
                    REPOSITORY, destination.getName(),
                    FORMAT, formatFor(destination).orElse(N_A)
                )
            )
        );
  }

  /**
   * Recipe-level check asked of the director before any search, distinct from the per-component
   * overload further down.
   */
  private void checkAllowMoveTo(final ComponentDirector componentDirector,
                                final Repository destination)
  {
    if (!componentDirector.allowMoveTo(destination)) {
      throw new BadRequestStagingException("Move not supported for destination repository",
          map(
              REPOSITORY, destination.getName(),
              FORMAT, formatFor(destination).orElse(N_A)
          )
      );
    }
  }

  /**
   * An empty search result is reported as 404 together with the destination and the query
   * parameters, so the caller can see which filters matched nothing.
   */
  private void checkComponentsFound(final String destination,
                                    final UriInfo uriInfo,
                                    final Iterable<ComponentSearchResult> searchHits)
  {
    if (Iterables.isEmpty(searchHits)) {
      throw new NotFoundStagingException("No components found",
          map(DESTINATION, destination, "query parameters", uriInfo.getQueryParameters()));
    }
  }

  /**
   * The repository-wide "add" permission short-circuits the check; otherwise each hit's component
   * and assets are loaded from its source repository and checked against the destination's content
   * selectors, and the first denied component is reported.
   */
  private void checkMoveToPermissions(final Repository destination,
                                      final Map<String, String> hits)
  {
    if (isPermitted(destination, "add")) {
      return; // don't want to examine each asset unless necessary
    }
    for (Map.Entry<String, String> hit : hits.entrySet()) {
      Repository source = getRepository(hit.getValue());
      EntityId componentId = new DetachedEntityId(hit.getKey());
      Entry<Component, List<Asset>> entry = getComponentAssets(source, componentId);
      if (!isPermitted(destination, entry.getValue(), "add")) {
        throw new PermissionStagingException("Move to repository not permitted",
            map(REPOSITORY, destination.getName(), COMPONENT, ComponentResponseUtils.mapFor(entry.getKey())));
      }
    }
  }

  /**
   * The shortcut needs "delete" on every source repository; if any one is missing, every hit is
   * checked asset by asset, including hits in repositories where the repository-wide permission is
   * held.
   */
  private void checkMoveFromPermissions(final Set<String> sources,
                                        final Map<String, String> hits)
  {
    if (allPermitted(sources, "delete")) {
      return; // don't want to examine each asset unless necessary
    }
    for (Map.Entry<String, String> hit : hits.entrySet()) {
      Repository source = getRepository(hit.getValue());
      EntityId componentId = new DetachedEntityId(hit.getKey());
      Entry<Component, List<Asset>> entry = getComponentAssets(source, componentId);
      if (!isPermitted(source, entry.getValue(), "delete")) {
        throw new PermissionStagingException("Move from repository not permitted",
            map(REPOSITORY, source.getName(), COMPONENT, ComponentResponseUtils.mapFor(entry.getKey())));
      }
    }
  }

  /**
   * Opens a transaction on the source repository's storage, finds the component by id and copies
   * its assets into a new list, so the returned entry stays usable after try-with-resources closes
   * the transaction.
   */
  private Entry<Component, List<Asset>> getComponentAssets(final Repository source, final EntityId componentId) {
    try (StorageTx tx = source.facet(StorageFacet.class).txSupplier().get()) {
      tx.begin();
      Component component = tx.findComponent(componentId);
      return new AbstractMap.SimpleEntry<>(component, Lists.newArrayList(tx.browseAssets(component)));
    }
  }

  /**
   * Reports the first unsupported source; a source name that no longer resolves to a repository is
   * treated as unsupported through repoTypeNotSupported.
   */
  private void checkForSourceRepositoryTypeSupport(final Set<String> sources) {
    sources.stream()
        .filter(this::repoTypeNotSupported)
        .map(s -> new BadRequestStagingException(
            "Source repository type not supported",
            map(
                REPOSITORY, s,
                TYPE, repoTypeFor(s).orElse(N_A)
            )
        ))
        .findFirst()
        .ifPresent(e -> {
          throw e;
        });
  }

  /**
   * sameFormat is false when either format is missing, so an unresolvable source or destination
   * name also fails here, with "n/a" shown for the missing format.
   */
  private void checkForCrossFormatMoves(final String destination, final Set<String> sources) {
    sources.stream()
        .filter(s -> !sameFormat(s, destination))
        .map(s -> new BadRequestStagingException(
            "Source and destination repository formats do not match",
            map(
                SOURCE, map(
                    REPOSITORY, s,
                    FORMAT, formatFor(s).orElse(N_A)
                ),
                DESTINATION, map(
                    REPOSITORY, destination,
                    FORMAT, formatFor(destination).orElse(N_A)
                )
            )
        ))
        .findFirst()
        .ifPresent(e -> {
          throw e;
        });
  }

  /**
   * The destination's director decides for each source repository whether moving out of it is
   * allowed; the first refused repository is reported.
   */
  private void checkAllowMoveFrom(final ComponentDirector componentDirector, final Set<String> sources) {
    sources.stream()
        .map(this::getRepository)
        .filter(r -> !componentDirector.allowMoveFrom(r))
        .map(r -> new BadRequestStagingException(
            "Move not supported for source repository",
            map(
                REPOSITORY, r.getName(),
                FORMAT, formatFor(r).orElse(N_A)
            )
        ))
        .findFirst()
        .ifPresent(e -> {
          throw e;
        });
  }

  /**
   * This loop mutates hits: components reported as not found are removed, so doMove does not
   * attempt them. Iterator.remove is used because removing through the map while iterating its
   * entry set would throw ConcurrentModificationException. A MoveNotAllowedException becomes a 400
   * that names both repositories and their formats.
   */
  private void checkAllowMoveTo(final Map<String, String> hits,
                                final Repository destination,
                                final ComponentDirector componentDirector)
  {
    for (Iterator<Entry<String, String>> hitsIterator = hits.entrySet().iterator(); hitsIterator.hasNext(); ) {
      Entry<String, String> hit = hitsIterator.next();
      Repository repository = getRepository(hit.getValue());
      try {
        componentManager.verifyMove(componentDirector, new DetachedEntityId(hit.getKey()), repository, destination);
      }
      catch (OrientStagingComponentManager.MoveNotAllowedException e) {
        throw new BadRequestStagingException(
            e.getMessage(),
            map(SOURCE, map(REPOSITORY, repository.getName(), FORMAT, repository.getFormat().getValue()),
                DESTINATION, map(REPOSITORY, destination.getName(), FORMAT, destination.getFormat().getValue()))
        );
      }
      catch (OrientStagingComponentManager.ComponentToMoveNotFoundException e) {
        log.warn(e.getMessage());
        hitsIterator.remove();
      }
    }
  }

  /**
   * Moves hits one at a time; a component that disappears between verification and move is logged
   * and skipped rather than failing the request, so the result may be shorter than hits.
   */
  private List<Map<String, String>> doMove(final Map<String, String> hits,
                                           final Repository destination,
                                           final ComponentDirector componentDirector)
  {
    List<Map<String, String>> moved = new ArrayList<>();

    for (Entry<String, String> hit : hits.entrySet()) {
      log.debug("Processing search hit for move {ComponentId={}, RepositoryName={}}", hit.getKey(), hit.getValue());
      Repository source = getRepository(hit.getValue());
      try {
        Component component =
            componentManager.move(componentDirector, new DetachedEntityId(hit.getKey()), source, destination);
        moved.add(mapWithIdFor(component));
      }
      catch (OrientStagingComponentManager.ComponentToMoveNotFoundException e) {
        log.warn(e.getMessage());
      }
    }

    return moved;
  }

  /**
   * Builds an immutable description of the hit under the repository, group, name and version keys,
   * using ComponentResponseUtils.maybePut for each field.
   */
  private Map<String, String> hitForDelete(ComponentSearchResult hit) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    ComponentResponseUtils.maybePut(builder, hit, ComponentSearchResult::getRepositoryName, REPOSITORY);
    ComponentResponseUtils.maybePut(builder, hit, ComponentSearchResult::getGroup, GROUP);
    ComponentResponseUtils.maybePut(builder, hit, ComponentSearchResult::getName, NAME);
    ComponentResponseUtils.maybePut(builder, hit, ComponentSearchResult::getVersion, VERSION);
    return builder.build();
  }

  /**
   * These helpers wrap ImmutableMap.of, which throws NullPointerException on a null key or value;
   * that is why callers substitute N_A for missing formats and types.
   */
  private static <K, V> ImmutableMap<K, V> map(final K k, final V v) {
    return ImmutableMap.of(k, v);
  }

  private static <K, V> ImmutableMap<K, V> map(final K k1, final V v1, final K k2, final V v2) {
    return ImmutableMap.of(k1, v1, k2, v2);
  }

  // data access

  private Repository getRepository(final String repository) {
    return repositoryManager.get(repository);
  }

  /**
   * Resolves the name first, so a name with no repository gives an empty Optional and counts as
   * unsupported.
   */
  private boolean repoTypeNotSupported(final String repository) {
    return repoTypeNotSupported(repositoryFor(repository));
  }

  private boolean repoTypeNotSupported(final Repository repository) {
    // Optional.of throws NullPointerException if repository is null, unlike the name-based
    // overload.
    return repoTypeNotSupported(Optional.of(repository));
  }

  private boolean repoTypeNotSupported(final Optional<Repository> repository) {
    // Example: type "hosted" maps to contains = true, negated to false, so the repository is
    // supported; type "proxy" gives true; an empty Optional falls back to TRUE.
    return repoTypeFor(repository).map(SUPPORTED_REPO_TYPES::contains).map(b -> !b).orElse(Boolean.TRUE);
  }

  /**
   * True only when both formats resolve and are equal; a missing format on either side counts as a
   * mismatch.
   */
  private boolean sameFormat(final String srcRepoName, final String dstRepoName) {
    Optional<String> srcFormat = formatFor(srcRepoName);
    Optional<String> dstFormat = formatFor(dstRepoName);
    if (srcFormat.isPresent() && dstFormat.isPresent() && srcFormat.get().equals(dstFormat.get())) {
      return true;
    }
    return false;
  }

  /**
   * Optional.of(bucketStore) is never empty because the field is checked non-null in the
   * constructor; a null result from read, or null metadata or id, makes the result empty.
   */
  private Optional<EntityId> entityIdFor(final String repositoryName) {
    return Optional.of(bucketStore)
        .map(b -> b.read(repositoryName))
        .map(Entity::getEntityMetadata)
        .map(EntityMetadata::getId);
  }

  /**
   * A null from the repository manager turns into an empty Optional through Optional.map.
   */
  private Optional<Repository> repositoryFor(final String repositoryName) {
    return Optional.of(repositoryManager)
        .map(rm -> rm.get(repositoryName));
  }

  private Optional<String> formatFor(final String repositoryName) {
    return formatFor(repositoryFor(repositoryName));
  }

  private Optional<String> formatFor(final Repository repository) {
    return formatFor(Optional.of(repository));
  }

  /**
   * Empty when the repository is absent or when it, or its format, yields a null value.
   */
  private Optional<String> formatFor(final Optional<Repository> repository) {
    return repository.map(Repository::getFormat).map(Format::getValue);
  }

  private Optional<String> repoTypeFor(final String repositoryName) {
    return repoTypeFor(repositoryFor(repositoryName));
  }

  private Optional<String> repoTypeFor(final Repository repository) {
    return repoTypeFor(Optional.of(repository));
  }

  /**
   * Empty when the repository is absent or has no type value.
   */
  private Optional<String> repoTypeFor(final Optional<Repository> repository) {
    return repository.map(Repository::getType).map(Type::getValue);
  }

  /**
   * Copies the description into a mutable HashMap so the id can be added; the id entry is left out
   * when getComponentId finds no attached identity.
   */
  private Map<String, String> mapWithIdFor(final Component component) {
    Map<String, String> map = new HashMap<>(ComponentResponseUtils.mapFor(component));
    String componentId = getComponentId(component);
    if (componentId != null) {
      map.put(ID, componentId);
    }
    return map;
  }

  /**
   * Returns the ORID string only for an AttachedEntityId; missing metadata, a missing id or any
   * other EntityId type gives null.
   */
  private static String getComponentId(final Component component) {
    EntityMetadata metadata = component.getEntityMetadata();
    if (metadata != null) {
      EntityId entityId = metadata.getId();
      if (entityId instanceof AttachedEntityId) {
        ORID orid = ((AttachedEntityId) entityId).getIdentity();
        return orid.toString();
      }
    }
    return null;
  }

  /**
   * The search filters come only from the request's query parameters through searchUtils; this
   * method adds no repository or format restriction of its own.
   */
  private Iterable<ComponentSearchResult> browse(final UriInfo uriInfo) {
    SearchRequest request = SearchRequest.builder()
        .searchFilters(searchUtils.getSearchFilters(uriInfo))
        .build();
    return searchService.browse(request);
  }
}
