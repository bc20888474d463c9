/*
 * Stand-in for the host: the local storage of a repository, a folder holding its items as files
 * (default <work>/storage/<repositoryId>/). Each file's attributes (its digests and those given when
 * it was stored) are kept in a properties file outside that folder, so walks don't see them:
 * <work>/attributes/<repositoryId>/<path>.properties.
 */
package org.sonatype.nexus.proxy.storage.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.LocalStorageException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.DefaultStorageCollectionItem;
import org.sonatype.nexus.proxy.item.DefaultStorageFileItem;
import org.sonatype.nexus.proxy.item.StorageCollectionItem;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;

public class FileLocalRepositoryStorage
    implements LocalRepositoryStorage
{
  /**
   * Attribute key suffix and digest algorithm of the digests computed when an item is stored.
   */
  private static final String[][] DIGESTS = {{"sha1", "SHA-1"}, {"md5", "MD5"}, {"sha256", "SHA-256"}, {"sha512", "SHA-512"}};

  private final File baseDir;

  private final File attributesDir;

  public FileLocalRepositoryStorage(final File baseDir, final File attributesDir) {
    this.baseDir = baseDir;
    this.attributesDir = attributesDir;
  }

  @Override
  public boolean containsItem(final Repository repository, final ResourceStoreRequest request)
      throws LocalStorageException
  {
    return file(baseDir, request.getRequestPath()).exists();
  }

  /**
   * A file item, or a collection item for a folder (the root always exists).
   */
  public StorageItem retrieveItem(final Repository repository, final String path)
      throws ItemNotFoundException, IOException
  {
    final File file = file(baseDir, path);
    if (file.isFile()) {
      final Properties attributes = new Properties();
      final File sidecar = file(attributesDir, path + ".properties");
      if (sidecar.isFile()) {
        try (InputStream in = new FileInputStream(sidecar)) {
          attributes.load(in);
        }
      }
      return new DefaultStorageFileItem(repository, path, file, attributes::getProperty);
    }
    if (file.isDirectory() || "/".equals(path)) {
      return new DefaultStorageCollectionItem(repository, path, file.lastModified());
    }
    throw new ItemNotFoundException("Item not found: " + repository.getId() + ":" + path);
  }

  public List<StorageItem> list(final Repository repository, final String path) throws ItemNotFoundException, IOException {
    if (!(retrieveItem(repository, path) instanceof StorageCollectionItem)) {
      throw new ItemNotFoundException("Not a collection: " + repository.getId() + ":" + path);
    }
    final List<StorageItem> items = new ArrayList<>();
    final String[] names = file(baseDir, path).list();
    if (names != null) {
      Arrays.sort(names);
      for (String name : names) {
        items.add(retrieveItem(repository, ("/".equals(path) ? "" : path) + "/" + name));
      }
    }
    return items;
  }

  /**
   * Writes the content (and closes it), then the attributes: the given ones and the digests.
   */
  public void storeItem(final String path, final InputStream content, final Map<String, String> attributes)
      throws IOException
  {
    final File file = file(baseDir, path);
    if ("/".equals(path) || file.isDirectory()) {
      throw new LocalStorageException("Not a file path: " + path);
    }
    Files.createDirectories(file.getParentFile().toPath());
    final Map<String, MessageDigest> digests = new LinkedHashMap<>();
    for (String[] digest : DIGESTS) {
      try {
        digests.put("digest." + digest[0], MessageDigest.getInstance(digest[1]));
      }
      catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
    try (InputStream in = content; OutputStream out = new FileOutputStream(file)) {
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
        for (MessageDigest digest : digests.values()) {
          digest.update(buffer, 0, read);
        }
      }
    }
    final Properties properties = new Properties();
    if (attributes != null) {
      properties.putAll(attributes);
    }
    digests.forEach((key, digest) -> properties.setProperty(key, HexFormat.of().formatHex(digest.digest())));
    final File sidecar = file(attributesDir, path + ".properties");
    Files.createDirectories(sidecar.getParentFile().toPath());
    try (OutputStream out = new FileOutputStream(sidecar)) {
      properties.store(out, null);
    }
  }

  /**
   * Deletes the item (a collection with everything in it) and its attributes.
   */
  public void deleteItem(final String path) throws ItemNotFoundException, IOException {
    final File file = file(baseDir, path);
    if (!file.exists()) {
      throw new ItemNotFoundException("Item not found: " + path);
    }
    delete(file);
    delete(file(attributesDir, path));
    if (!"/".equals(path)) {
      delete(file(attributesDir, path + ".properties"));
    }
  }

  /**
   * Deletes the repository's folder and its attributes.
   */
  public void deleteAll() throws IOException {
    delete(baseDir);
    delete(attributesDir);
  }

  private static void delete(final File file) throws IOException {
    if (file.exists()) {
      try (Stream<Path> paths = Files.walk(file.toPath())) {
        for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
          Files.delete(path);
        }
      }
    }
  }

  /**
   * The file of the path under the folder; a path leading out of it is refused.
   */
  private static File file(final File dir, final String path) throws LocalStorageException {
    final Path root = dir.toPath().toAbsolutePath().normalize();
    final Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
    if (!resolved.startsWith(root)) {
      throw new LocalStorageException("Path leaves the repository's storage: " + path);
    }
    return resolved.toFile();
  }
}
