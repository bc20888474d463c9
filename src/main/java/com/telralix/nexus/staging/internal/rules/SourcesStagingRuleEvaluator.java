/*
 * Fails a staging rule when a POM with jar packaging has a main jar that contains Java classes but
 * no matching "-sources.jar" beside it. The walk uses a single POMWalkerFilter. Each file the
 * processor receives is parsed with readPOMModel: unparseable XML adds an "Illegal POM" failure,
 * and packaging other than "jar" is skipped. The jar path is derived from the POM path, a missing
 * jar adds a failure, jars without Java classes are exempt, and otherwise a missing sources jar
 * adds a failure.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.model.Model;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Sources rule evaluator.
 */
@Singleton
@Named("sources-staging")
public class SourcesStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{

  /**
   * Built once and shared by every evaluation.
   */
  private final POMWalkerFilter pomWalkerFilter;

  /**
   * No dependencies are injected; the filter is created directly.
   */
  public SourcesStagingRuleEvaluator() {
    this.pomWalkerFilter = new POMWalkerFilter();
  }

  @Override
  protected WalkerFilter getWalkerFilter() {
    return pomWalkerFilter;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(Repository repository,
      RuleResult ruleEvaluationResult)
  {
    return new SourcesStagingRuleWalkerProcessor(repository, ruleEvaluationResult);
  }

  /**
   * Check existence of jar sources files for all jar files and if it does not exist mark it as error.
   * 
   */
  private class SourcesStagingRuleWalkerProcessor
      extends AbstractPOMStagingRuleWalkerProcessor
  {

    public SourcesStagingRuleWalkerProcessor(final Repository repository,
                                             final RuleResult ruleEvaluationResult)
    {
      super(repository, ruleEvaluationResult);
    }

    @Override
    public void processFileItem(WalkerContext context, StorageFileItem item)
        throws Exception
    {
      try {
        // Only XmlPullParserException is caught below; other read errors propagate out of
        // processFileItem.
        final Model pomModel = readPOMModel(item);
        // A null packaging also fails the "jar" comparison and the POM is skipped.
        final String packaging = pomModel.getPackaging();
        // we do support only jars here
        if (!"jar".equals(packaging)) {
          return;
        }
      }
      catch (XmlPullParserException e) {
        // Only "<" is escaped, e.g. "unexpected <x>" becomes "unexpected &lt;x>".
        getRuleResult().addFailure(
            "Illegal POM: " + item.getPath() + " "
                + e.getMessage().replace("<", "&lt;")
        );
        // No jar or sources checks follow an unparseable POM.
        return;
      }

      // main artifact
      final String jarPath =
          item.getPath().substring(0, item.getPath().length() - 4) + ".jar";

      // The jar path swaps the last four characters for ".jar", e.g. "/g/a/1.0/a-1.0.pom" becomes
      // "/g/a/1.0/a-1.0.jar".
      if (!JarHelper.hasJar(getRepository(), jarPath)) {
        getRuleResult().addFailure(
            "Missing: no main jar artifact found in folder '" + item.getParentPath() + "'"
        );
        // Without a main jar the sources check is not attempted.
        return;
      }

      // check only jars with java classes
      if (!JarHelper.hasJavaClass(getRepository(), jarPath)) {
        // Jars without Java classes need no sources jar.
        return;
      }

      // sources jar artifact
      final String sourcesPath =
          item.getPath().substring(0, item.getPath().length() - 4) + "-sources" + ".jar";

      // The sources path adds "-sources.jar", e.g. "/g/a/1.0/a-1.0-sources.jar", checked in the
      // walked repository's local storage.
      if (!getRepository().getLocalStorage().containsItem(getRepository(),
          new ResourceStoreRequest(sourcesPath, true))) {
        // At most one sources failure per POM, naming its folder.
        getRuleResult().addFailure(
            "Missing: no sources jar found in folder '" + item.getParentPath() + "'"
        );
      }
    }

  }

}
