/*
 * Stand-in for the host: where a file item's content comes from.
 */
package org.sonatype.nexus.proxy.item;

import java.io.IOException;
import java.io.InputStream;

public interface ContentLocator
{
  InputStream getContent() throws IOException;
}
