/*
 * Stand-in for the host: the attributes stored with an item (digest.sha1, digest.md5,
 * digest.sha256, digest.sha512 and those given when it was stored).
 */
package org.sonatype.nexus.proxy.attributes;

public interface Attributes
{
  /**
   * The value, or null when the item has no such attribute.
   */
  String get(String key);
}
