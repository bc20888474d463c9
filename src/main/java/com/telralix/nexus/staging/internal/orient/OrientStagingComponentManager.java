/*
 * Moves a staged component and its assets from one repository to another in OrientDB-backed
 * storage, and checks beforehand whether such a move is allowed. Both verifyMove and move begin a
 * unit of work from the source repository's transaction supplier and end it in a finally block,
 * and the @Transactional helpers take the current transaction from that unit of work. move loads
 * the component and its assets, lets the director adjust the component, deletes the source
 * component, then saves the component and each asset into the destination bucket. Each asset's
 * blob is reused when source and destination share a blob store, or copied into the destination
 * store and hard-deleted from the source otherwise.
 */
package com.telralix.nexus.staging.internal.orient;

import com.google.common.collect.Lists;
import com.telralix.nexus.staging.internal.NotFoundStagingException;

import java.io.InputStream;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Entity;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.entity.EntityMetadata;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.error.MissingAssetException;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.ComponentDirector;
import org.sonatype.nexus.repository.storage.ComponentMaintenance;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.Query.Builder;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.singletonList;
import static java.util.stream.StreamSupport.stream;

/**
 * OrientDB-specific staging component manager.
 */
@Named("orient")
@Singleton
public class OrientStagingComponentManager
    extends ComponentSupport
{
  /**
   * Looks up blob stores by name for the source and destination sides of moveBlob.
   */
  private BlobStoreManager blobStoreManager;

  /**
   * Supplies the node id written into the BlobRef of a blob copied to another store.
   */
  private NodeAccess nodeAccess;

  @Inject
  public OrientStagingComponentManager(final BlobStoreManager blobStoreManager, final NodeAccess nodeAccess) {
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  /**
   * Callers run verifyMove first, because move does no permission or redeploy checks of its own.
   */
  protected Component move(final ComponentDirector componentDirector,
                           final EntityId componentId,
                           final Repository source,
                           final Repository destination)
  {
    // doMove later writes into the destination bucket through this same transaction, which comes
    // from the source repository's supplier.
    UnitOfWork.begin(source.facet(StorageFacet.class).txSupplier());

    try {
      Map.Entry<Component, List<Asset>> entry = getComponentAssets(componentId);
      Component component = entry.getKey();
      List<Asset> assets = entry.getValue();

      log.debug("Moving {{}}, from '{}' to '{}'", component.toStringExternal(), source.getName(), destination.getName());
      // The director may return a different component instance, and every later step uses the
      // returned one.
      component = componentDirector.beforeMove(component, assets, source, destination);

      // Delete the source component outside the current unit of work before moving it
      UnitOfWork unitOfWork = UnitOfWork.pause();
      try {
        // The outer unit of work is paused, so this delete does not run in the transaction begun
        // above, and the finally block resumes it even if the delete throws.
        source.facet(ComponentMaintenance.class).deleteComponent(entityIdOf(component), false);
      } finally {
        UnitOfWork.resume(unitOfWork);
      }

      // entityIdOf was read from the component before doMove clears its metadata, so the delete
      // above targets the source record.
      component = doMove(destination, component, assets);

      return componentDirector.afterMove(component, destination);
    } catch (MissingAssetException e) {
      // A missing asset is reported as a staging not-found error that keeps the original message
      // and data.
      throw new NotFoundStagingException(e.getMessage(), e.getData());
    } finally {
      UnitOfWork.end();
    }
  }

  /**
   * Returns normally only if the director allows the move and the destination either lacks a
   * component with the same group, name and version or allows redeploy. Otherwise it throws
   * MoveNotAllowedException.
   */
  protected void verifyMove(final ComponentDirector componentDirector,
                            final EntityId componentId,
                            final Repository source,
                            final Repository destination)
  {
    UnitOfWork.begin(source.facet(StorageFacet.class).txSupplier());
    try {
      Component component = getComponent(componentId);
      if (!componentDirector.allowMoveTo(component, destination)) {
        throw new MoveNotAllowedException(
            "Move not supported for component: " + component.toStringExternal());
      }

      // redeployAllowed is consulted only when a matching component already exists in the
      // destination.
      if (componentExists(component, destination) && !componentDirector.redeployAllowed(destination, component)) {
        throw new MoveNotAllowedException(
            "Destination already contains component: " + component.toStringExternal());
      }
    } finally {
      UnitOfWork.end();
    }
  }

  @Transactional
  protected Map.Entry<Component, List<Asset>> getComponentAssets(final EntityId componentId) {
    final StorageTx tx = UnitOfWork.currentTx();

    // getComponent throws rather than return null, so get() always has a value. The browsed assets
    // are copied into a list while the component still exists in the source, before move deletes
    // it.
    return Optional.of(componentId).map(this::getComponent)
        .<Map.Entry<Component, List<Asset>>>map(c -> new SimpleEntry<>(c, Lists.newArrayList(tx.browseAssets(c))))
        .get();
  }

  @Transactional
  protected Component getComponent(final EntityId componentId) {
    final StorageTx tx = UnitOfWork.currentTx();

    // A null result from findComponent makes the Optional empty and raises
    // ComponentToMoveNotFoundException with the requested id.
    return Optional.of(componentId)
        .map(tx::findComponent)
        .orElseThrow(() -> new ComponentToMoveNotFoundException(componentId));
  }

  @Transactional
  protected boolean componentExists(final Component component, final Repository destination) {
    final StorageTx tx = UnitOfWork.currentTx();
    // Matching is by group, name and version within the destination repository only.
    return tx.componentExists(component.group(), component.name(), component.version(), destination);
  }

  @Transactional
  protected Component doMove(final Repository destination, Component component, final List<Asset> assets) {
    final StorageTx storageTx = UnitOfWork.currentTx();
    final EntityId destBucketId = bucketEntityIdOf(storageTx, destination);
    log.debug("Moving to destination: {}, component: {}", destination.getName(), component.toStringExternal());
    // An existing destination component with the same coordinates is deleted first, so the moved
    // one takes its place.
    findDuplicate(component, destination, storageTx).ifPresent(storageTx::deleteComponent);
    // Clearing the metadata detaches the object from its source record, and entityIdOf below then
    // reads the id set by saveComponent, failing if none was set.
    component.setEntityMetadata(null);
    component.bucketId(destBucketId);
    storageTx.saveComponent(component);
    final EntityId id = entityIdOf(component);

    // Each asset is rebound to the destination bucket and the newly saved component id, and gets
    // the blob reference returned by moveBlob, before it is saved.
    assets.forEach(asset -> {
      final BlobRef blobRef = asset.blobRef();
      asset.setEntityMetadata(null);
      asset.bucketId(destBucketId);
      asset.componentId(id);
      asset.blobRef(moveBlob(blobRef, destination));
      storageTx.saveAsset(asset);
    });

    return component;
  }

  private Optional<Component> findDuplicate(final Component component,
                                            final Repository destination,
                                            final StorageTx storageTx)
  {
    // Version and group are added to the query only when non-null. For example, name "lib" with a
    // null version and group "g" matches any version of g:lib, and the first hit is returned.
    final Builder builder = Query.builder().where("name").eq(component.name());
    if (component.version() != null) {
      builder.and("version").eq(component.version());
    }
    if (component.group() != null) {
      builder.and("group").eq(component.group());
    }
    return stream(storageTx.findComponents(builder.build(), singletonList(destination)).spliterator(), false)
        .findFirst();
  }

  protected static class MoveNotAllowedException
      extends RuntimeException
  {
    MoveNotAllowedException(final String message) {
      super(message);
    }
  }

  protected static class ComponentToMoveNotFoundException
      extends RuntimeException
  {
    ComponentToMoveNotFoundException(final EntityId componentId) {
      super("Unable to find component by id: " + componentId);
    }
  }

  /**
   * Throws IllegalStateException when the component has no metadata or no id.
   */
  private EntityId entityIdOf(Component component) {
    return Optional.of(component)
        .map(Entity::getEntityMetadata)
        .map(EntityMetadata::getId)
        .orElseThrow(
            () -> new IllegalStateException("Unable to obtain entity id for component: " + component.name()));
  }

  private EntityId bucketEntityIdOf(final StorageTx storageTx,
                                    final Repository repository)
  {
    // A null bucket from findBucket, or one without metadata or an id, raises
    // IllegalStateException naming the repository configuration.
    return Optional.of(storageTx)
        .map(tx -> tx.findBucket(repository))
        .map(Entity::getEntityMetadata)
        .map(EntityMetadata::getId)
        .orElseThrow(() -> new IllegalStateException(
            "Unable to obtain bucket entity id for repository: " + repository.getConfiguration()));
  }

  /**
   * Reads blobStoreName from the repository's "storage" attributes. The %s in failureMessage is
   * filled with the repository name when the value is missing.
   */
  private String blobStoreNameOf(final Repository repository, final String failureMessage) {
    return Optional.of(repository)
        .map(Repository::getConfiguration)
        .map(c -> c.attributes("storage"))
        .map(a -> a.get("blobStoreName", String.class))
        .orElseThrow(() -> new IllegalStateException(String.format(failureMessage, repository.getName())));
  }

  private BlobStore blobStoreOf(final String blobStoreName, final String failureMessage) {
    // A null result from blobStoreManager.get raises IllegalStateException with the store name put
    // into failureMessage.
    return Optional.of(blobStoreName)
        .map(blobStoreManager::get)
        .orElseThrow(() -> new IllegalStateException(String.format(failureMessage, blobStoreName)));
  }

  private InputStream inputStreamOf(final BlobStore blobStore,
                                    final BlobRef blobRef,
                                    final String failureMessage)
  {
    // A missing blob or stream raises IllegalStateException, with the BlobRef put into
    // failureMessage.
    return Optional.of(blobRef)
        .map(BlobRef::getBlobId)
        .map(r -> blobStore.get(r, true))
        .map(Blob::getInputStream)
        .orElseThrow(() -> new IllegalStateException(String.format(failureMessage, blobRef)));
  }

  /**
   * Returns the BlobRef the destination asset should use: the same ref when both repositories
   * share a blob store, or a new ref to a copy otherwise.
   */
  private BlobRef moveBlob(final BlobRef srcBlobRef,
                           final Repository destRepo)
  {
    checkNotNull(srcBlobRef);
    checkNotNull(destRepo);
    final String destBlobStoreName = blobStoreNameOf(destRepo,
        "Unable to find blob store name for destination repository: %s");
    // The source store name comes from the ref itself, not from the source repository's
    // configuration.
    final String srcBlobStoreName = srcBlobRef.getStore();
    final BlobStore srcBlobStore = blobStoreOf(srcBlobStoreName, "Unable to find source blob store: %s");
    if (destBlobStoreName.equals(srcBlobStoreName)) {
      // Same blob store: reuse the blob, undelete it and set the destination repo-name.
      final BlobAttributes blobAttributes = srcBlobStore.getBlobAttributes(srcBlobRef.getBlobId());
      blobAttributes.setDeleted(false);
      blobAttributes.setDeletedReason(null);
      // The repo-name header is rewritten so the reused blob's attributes name the destination
      // repository.
      blobAttributes.getHeaders().put("Bucket.repo-name", destRepo.getName());
      srcBlobStore.setBlobAttributes(srcBlobRef.getBlobId(), blobAttributes);
      return srcBlobRef;
    }
    final BlobStore destBlobStore = blobStoreOf(destBlobStoreName, "Unable to find destination blob store: %s");
    // Attributes are read from the source and their repo-name header changed before create, so the
    // copy carries the destination repository name.
    final BlobAttributes blobAttributes = srcBlobStore.getBlobAttributes(srcBlobRef.getBlobId());
    blobAttributes.getHeaders().put("Bucket.repo-name", destRepo.getName());
    final InputStream srcInputStream = inputStreamOf(srcBlobStore, srcBlobRef,
        "Unable to get input stream for source blob ref: %s");
    final Blob blob = destBlobStore.create(srcInputStream, blobAttributes.getHeaders());
    // The source blob is hard-deleted only after create returns, so a failed copy leaves the
    // source blob in place.
    srcBlobStore.deleteHard(srcBlobRef.getBlobId());
    // The new ref combines this node's id, the destination store name and the new blob's id
    // string.
    return new BlobRef(nodeAccess.getId(), destBlobStoreName, blob.getId().asUniqueString());
  }

}
