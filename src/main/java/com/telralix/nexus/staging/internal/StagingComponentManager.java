package com.telralix.nexus.staging.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.AbstractMap;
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
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.ComponentDirector;
import org.sonatype.nexus.repository.storage.ComponentMaintenance;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Moves components and their assets and blobs between repositories, and checks beforehand whether
 * such a move is allowed.
 */
@Named
@Singleton
public class StagingComponentManager
    extends ComponentSupport
{
  private BlobStoreManager blobStoreManager;

  private NodeAccess nodeAccess;

  @Inject
  public StagingComponentManager(final BlobStoreManager blobStoreManager, final NodeAccess nodeAccess) {
    // Both dependencies are required; null fails at construction time instead of in the middle of
    // a move.
    this.blobStoreManager = Preconditions.checkNotNull(blobStoreManager);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
  }

  /**
   * Moves component to different repository.
   *
   * @param componentDirector Component director for given format
   * @param componentId Entity id of component to move
   * @param source Source repository
   * @param destination Target repository
   * @return Moved component
   */
  Component move(final ComponentDirector componentDirector, final EntityId componentId, final Repository source,
                 final Repository destination) {

    // Start new unit of work that will handle move across repositories
    UnitOfWork.begin(source.facet(StorageFacet.class).txSupplier());
    // A single unit of work, begun on the source's transaction supplier, covers reading the
    // component, moving it and the afterMove hook; it is ended in finally on every path.
    try {
      // Obtain component and assets that belong to the component
      Map.Entry<Component, List<Asset>> entry = getComponentAssets(componentId);
      Component component = entry.getKey();
      List<Asset> assets = entry.getValue();

      // Allow custom adaptation of component and assets for given format
      component = componentDirector.beforeMove(component, assets, source, destination);

      // Pause the current unit of work while the component is deleted from the source
      UnitOfWork delayed = UnitOfWork.pause();
      // Suspend the move transaction so the source deletion runs in its own unit of work; resume
      // in finally so doMove always finds the move transaction current again, even if the delete
      // throws.
      try {
        source.facet(ComponentMaintenance.class).deleteComponent(entityIdOf(component), false);
      }
      finally {
        UnitOfWork.resume(delayed);
      }

      // Resume the unit of work with control over move across repositories
      component = doMove(destination, component, assets);

      // Finally allow the formats to correct components in there
      return componentDirector.afterMove(component, destination);
    }
    finally {
      UnitOfWork.end();
    }
  }

  /**
   * Signals that a move would be unsupported or would collide; verifyMove throws it before any
   * data is changed.
   */
  static class MoveNotAllowedException
      extends RuntimeException
  {
    MoveNotAllowedException(final String message) {
      super(message);
    }
  }

  /**
   * Verifies that it is possible to move component to destination repository.
   *
   * @param componentDirector Component director for given format
   * @param componentId Entity id of component to verify
   * @param source Source repository
   * @param destination Target repository
   * @throws MoveNotAllowedException when component is not compatible with destination or when it is probable to cause
   * collision in the destination
   */
  void verifyMove(final ComponentDirector componentDirector, final EntityId componentId, final Repository source,
                  final Repository destination) {

    // Start new unit of work that will handle verification of move across repositories
    UnitOfWork.begin(source.facet(StorageFacet.class).txSupplier());
    try {
      Component component = getComponent(componentId);
      // Verify that target repository supports the same component (before executing possibly time critical moves)
      if (!componentDirector.allowMoveTo(component, destination)) {
        throw new MoveNotAllowedException("Move not supported for component: " + component.toStringExternal());
      }

      // Verify that target repository does not contain any component with available GAV
      if (componentExists(component, destination)) {
        throw new MoveNotAllowedException("Destination already contains component: " + component.toStringExternal());
      }
    }
    finally {
      UnitOfWork.end();
    }
  }

  /**
   * Returns component assets by component id.
   *
   * @param componentId Entity id of component
   * @return Component assets
   */
  @Transactional
  protected Map.Entry<Component, List<Asset>> getComponentAssets(final EntityId componentId) {
    StorageTx tx = UnitOfWork.currentTx();
    // Optional.of throws NullPointerException for a null id; a component that cannot be found
    // becomes an IllegalStateException.
    return Optional.of(componentId)
        .map(tx::findComponent)
        .map(component -> new AbstractMap.SimpleEntry<Component, List<Asset>>(component,
            Lists.newArrayList(tx.browseAssets(component))))
        .orElseThrow(() -> new IllegalStateException("Unable to find component by id: " + componentId));
  }

  /**
   * Returns component by component id.
   *
   * @param componentId Entity id of component
   * @return Component for given id
   */
  @Transactional
  protected Component getComponent(final EntityId componentId) {
    StorageTx tx = UnitOfWork.currentTx();
    return Optional.of(componentId)
        .map(tx::findComponent)
        .orElseThrow(() -> new IllegalStateException("Unable to find component by id: " + componentId));
  }

  /**
   * Tests if component exists in given repository.
   *
   * @param component Component used for identification
   * @param repository Repository used for scoping
   * @return {@code true} when component exists in given repository, otherwise {@code false}
   */
  @Transactional
  protected boolean componentExists(final Component component, final Repository repository) {
    StorageTx tx = UnitOfWork.currentTx();
    return tx.componentExists(component.group(), component.name(), component.version(), repository);
  }

  /**
   * Does actual move of the component.
   *
   * @param destination Destination repository
   * @param component Component to move
   * @param assets Assets associated with component to move
   * @return  Moved and updated component
   */
  @Transactional
  protected Component doMove(final Repository destination, Component component, final List<Asset> assets) {

    // Obtain actual storage transaction that will reflect changes in database for move across repositories
    StorageTx storageTx = UnitOfWork.currentTx();

    // Obtain entity id of target bucket
    EntityId destBucketId = bucketEntityIdOf(storageTx, destination);

    log.debug("Moving to destination: {}, component: {}", destination.getName(), component.toStringExternal());

    // Prepare component for move, nullify entity id and set new bucket id
    component.setEntityMetadata(null);
    // With the entity metadata cleared, saving stores the component as a new record in the
    // destination bucket, and entityIdOf then reads the id that the save assigned.
    component.bucketId(destBucketId);
    storageTx.saveComponent(component);

    // Obtain entity id of moved component
    EntityId id = entityIdOf(component);

    // Process assets of component in a loop
    assets.forEach(asset -> {

      // Prepare blob ref for move
      final BlobRef blobRef = asset.blobRef();

      // Prepare asset for move, nullify entity id, set new bucket id and connect newly created component
      asset.setEntityMetadata(null);
      // Each asset is likewise saved as a new record, attached to the new component id rather than
      // the old one.
      asset.bucketId(destBucketId);
      asset.componentId(id);

      // Move blob between repositories, check also for different persistence
      asset.blobRef(moveBlob(blobRef, destination));

      // Save the moved asset
      storageTx.saveAsset(asset);
    });

    // Return the moved and updated component
    return component;
  }

  private EntityId entityIdOf(final Component component) {
    return Optional.of(component)
        .map(Entity::getEntityMetadata)
        .map(EntityMetadata::getId)
        .orElseThrow(() -> new IllegalStateException("Unable to obtain entity id for component: " + component.name()));
  }

  private EntityId bucketEntityIdOf(final StorageTx storageTx, final Repository repository) {
    // A repository with no bucket in this transaction fails with IllegalStateException.
    return Optional.of(storageTx)
        .map(tx -> tx.findBucket(repository))
        .map(Entity::getEntityMetadata)
        .map(EntityMetadata::getId)
        .orElseThrow(() -> new IllegalStateException("Unable to obtain bucket entity id for repository: " +
            repository.getConfiguration()
        ));
  }

  private String blobStoreNameOf(final Repository repository, final String failureMessage) {
    // Fails when the repository has no "storage" attributes or no blobStoreName string in them;
    // the message is formatted with the repository name.
    return Optional.of(repository)
        .map(Repository::getConfiguration)
        .map(conf -> conf.attributes("storage"))
        .map(attrs -> attrs.get("blobStoreName", String.class))
        .orElseThrow(() -> new IllegalStateException(String.format(failureMessage, repository.getName())));
  }

  private BlobStore blobStoreOf(final String blobStoreName, final String failureMessage) {
    return Optional.of(blobStoreName)
        .map(name -> blobStoreManager.get(name))
        .orElseThrow(() -> new IllegalStateException(String.format(failureMessage, blobStoreName)));
  }

  private InputStream inputStreamOf(final BlobStore blobStore, final BlobRef blobRef, final String failureMessage) {
    // A blob that cannot be fetched or that has no stream ends in IllegalStateException.
    return Optional.of(blobRef)
        .map(BlobRef::getBlobId)
        .map(blobId -> blobStore.get(blobId, true))
        .map(Blob::getInputStream)
        .orElseThrow(() -> new IllegalStateException(String.format(failureMessage, blobRef)));
  }

  private BlobRef moveBlob(BlobRef srcBlobRef, Repository destRepo) {
    Preconditions.checkNotNull(srcBlobRef);
    Preconditions.checkNotNull(destRepo);

    // Obtain BlobStore name of destination repository we are moving in to
    String destBlobStoreName =
        blobStoreNameOf(destRepo, "Unable to find blob store name for destination repository: %s");

    // Obtain BlobStore of source repository we are moving from
    String srcBlobStoreName = srcBlobRef.getStore();
    BlobStore srcBlobStore = blobStoreOf(srcBlobStoreName, "Unable to find source blob store: %s");

    // Optimization - if destination is using the same BlobStore, just modify headers to reflect new bucket
    if (destBlobStoreName.equals(srcBlobStoreName)) {
      // Same blob store: the blob is kept in place and only its attributes are rewritten, so no
      // data is copied and the original BlobRef stays valid.
      BlobAttributes blobAttributes = srcBlobStore.getBlobAttributes(srcBlobRef.getBlobId());
      // The component was already removed from the source, so the deleted flag and reason are
      // cleared to keep this still-referenced blob from being treated as deleted.
      blobAttributes.setDeleted(false);
      blobAttributes.setDeletedReason(null);
      blobAttributes.getHeaders().put("Bucket.repo-name", destRepo.getName());
      srcBlobStore.setBlobAttributes(srcBlobRef.getBlobId(), blobAttributes);
      return srcBlobRef;
    }

    // Obtain BlobStore of destination repository we are moving in to
    BlobStore destBlobStore = blobStoreOf(destBlobStoreName, "Unable to find destination blob store: %s");

    // Different blob store: the content is copied under the source headers, with the repository
    // name changed to the destination's.
    BlobAttributes blobAttributes = srcBlobStore.getBlobAttributes(srcBlobRef.getBlobId());
    blobAttributes.getHeaders().put("Bucket.repo-name", destRepo.getName());

    // Get input stream for data from source repository
    InputStream srcInputStream = inputStreamOf(srcBlobStore, srcBlobRef, "Unable to get input stream for source blob ref: %s");

    // The copy is created before the source is hard-deleted, so a failure while copying leaves the
    // source blob intact.
    Blob blob = destBlobStore.create(srcInputStream, blobAttributes.getHeaders());

    srcBlobStore.deleteHard(srcBlobRef.getBlobId());

    // The new reference points at the blob in the destination store and is stamped with this
    // node's id.
    return new BlobRef(nodeAccess.getId(), destBlobStoreName, blob.getId().asUniqueString());
  }
}
