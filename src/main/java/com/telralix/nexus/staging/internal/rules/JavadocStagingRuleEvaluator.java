/*
 * Implements a staging rule that walks the items passed by POMWalkerFilter and parses each one as
 * a POM. For jar-packaged modules whose main jar holds compiled classes, it requires a sibling
 * -javadoc.jar. Checks run in this order: packaging, then presence of the main jar, then class
 * content, then javadoc presence. Each failed step adds a message to the shared rule result and
 * ends the check for that POM.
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
 * Javadoc {@link StagingRuleEvaluator}.
 */
@Named("javadoc-staging")
@Singleton
public class JavadocStagingRuleEvaluator
    extends AbstractStagingRuleEvaluator
{
  private final POMWalkerFilter pomWalkerFilter = new POMWalkerFilter();

  @Override
  protected WalkerFilter getWalkerFilter() {
    return pomWalkerFilter;
  }

  @Override
  protected AbstractStagingRuleWalkerProcessor getWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleEvaluationResult)
  {
    return new JavadocStagingRuleWalkerProcessor(repository, ruleEvaluationResult);
  }

  private class JavadocStagingRuleWalkerProcessor
      extends AbstractPOMStagingRuleWalkerProcessor
  {
    public JavadocStagingRuleWalkerProcessor(Repository repository, RuleResult ruleEvaluationResult) {
      super(repository, ruleEvaluationResult);
    }

    @Override
    public void processFileItem(final WalkerContext context, final StorageFileItem item)
        throws Exception
    {
      final Model pomModel;

      try {
        pomModel = readPOMModel(item);

        final String packaging = pomModel.getPackaging();

        // only jar packaging is checked
        if (!"jar"
            .equals(packaging)) {
          return;
        }
      }
      catch (XmlPullParserException e) {
        // "<" in the parser message is escaped so the failure text can be shown as HTML. Other
        // IOExceptions from reading the POM propagate.
        getRuleResult().addFailure("Illegal POM: " + item.getPath() + " " + e.getMessage().replace("<", "&lt;"));

        return;
      }

      // Drops the last four characters, expected to be ".pom", e.g. /g/a/1.0/a-1.0.pom becomes
      // /g/a/1.0/a-1.0.jar.
      final String jarPath = item.getPath().substring(0, item.getPath().length() - 4) + ".jar";

      if (!JarHelper.hasJar(getRepository(), jarPath)) {
        getRuleResult().addFailure("Missing: no main jar artifact found in folder '" + item.getParentPath() + "'");

        return;
      }

      // A jar with no .class entry needs no javadoc, so the POM passes.
      if (!JarHelper.hasJavaClass(getRepository(), jarPath)) {
        return;
      }

      final String pomPath = item.getPath();

      // Built the same way, e.g. a-1.0.pom gives a-1.0-javadoc.jar. Only its presence in local
      // storage is checked, not its content.
      final String javadocPath = pomPath.substring(0, pomPath.length() - 4) + "-javadoc.jar";

      if (!getRepository().getLocalStorage().containsItem(getRepository(), new ResourceStoreRequest(javadocPath, true))) {
        getRuleResult().addFailure("Missing: no javadoc jar found in folder '" + item.getParentPath() + "'");
      }
    }
  }
}
