/*
 * Registers the staging plugin's documentation bundle as a singleton by handing the injected
 * plugin to the support base class, which does all the work.
 */
package com.telralix.nexus.staging.internal.ui;

import com.telralix.nexus.staging.StagingPlugin;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.plugin.support.DocumentationBundleSupport;

/**
 * Staging documentation resource bundle.
 */
@Named
@Singleton
public class StagingDocumentationResourceBundle
    extends DocumentationBundleSupport
{
  @Inject
  public StagingDocumentationResourceBundle(final StagingPlugin plugin) {
    super(plugin);
  }
}
