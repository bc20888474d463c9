/*
 * Stand-in for the host: base of a plug-in's documentation bundle, owned by the plug-in.
 */
package org.sonatype.nexus.plugin.support;

import org.sonatype.nexus.plugin.PluginIdentity;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class DocumentationBundleSupport
{
  protected DocumentationBundleSupport(final PluginIdentity owner) {
    checkNotNull(owner);
  }
}
