/*
 * Rejects staged POMs whose direct or managed dependencies use the "system" scope. The evaluator
 * supplies a POM-only walker filter and a per-repository processor fixed to that scope. The
 * processor parses each POM and collects one message per offending dependency. It records a single
 * failure per POM, or a failure carrying the parse error when the XML cannot be parsed.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Rule evaluator which checks for a banned dependency scope.
 */
@Named("no-system-scope-in-pom-staging")
@Singleton
public class NoSystemScopeDependencyInPOMStagingRuleEvaluator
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
    // The banned scope is fixed here, and the processor compares it case-insensitively, so
    // "System" or "SYSTEM" is rejected too.
    return new NoSystemScopeDependencyInPOMStagingRuleWalkerProcessor(repository, ruleEvaluationResult, "system");
  }

  private class NoSystemScopeDependencyInPOMStagingRuleWalkerProcessor
      extends AbstractPOMStagingRuleWalkerProcessor
  {
    private final String bannedScope;

    public NoSystemScopeDependencyInPOMStagingRuleWalkerProcessor(final Repository repository,
                                                                  final RuleResult ruleEvaluationResult,
                                                                  final String bannedScope)
    {
      super(repository, ruleEvaluationResult);
      this.bannedScope = bannedScope;
    }

    @Override
    public void processFileItem(final WalkerContext context, final StorageFileItem item) throws Exception {
      validatePOM(item);
    }

    private String getBannedScope() {
      return bannedScope;
    }

    /**
     * Builds groupId:artifactId, then appends version, classifier and type only when each is
     * present. For example, a dependency with no classifier gives "g:a:1.0:jar".
     */
    private String toString(final Dependency dependency) {
      final StringBuilder sb = new StringBuilder();

      sb.append(dependency.getGroupId()).append(":").append(dependency.getArtifactId());

      if (dependency.getVersion() != null) {
        sb.append(":").append(dependency.getVersion());
      }
      if (dependency.getClassifier() != null) {
        sb.append(":").append(dependency.getClassifier());
      }
      if (dependency.getType() != null) {
        sb.append(":").append(dependency.getType());
      }

      return sb.toString();
    }

    /**
     * Only XmlPullParserException becomes a failure message. IOException from reading the item
     * propagates to the caller.
     */
    private void validatePOM(final StorageFileItem item) throws IOException, XmlPullParserException {
      final StringBuffer errorMsg = new StringBuffer();

      try {
        final Model model = readPOMModel(item);

        for (Dependency d : model.getDependencies()) {
          // The banned scope is the receiver, so a dependency with no scope makes equalsIgnoreCase
          // return false and passes.
          if (getBannedScope().equalsIgnoreCase(d.getScope())) {
            errorMsg.append("Dependency ").append(toString(d)).append(" has banned scope, ");
          }
        }

        if (model.getDependencyManagement() != null) {
          for (Dependency d : model.getDependencyManagement().getDependencies()) {
            if (getBannedScope().equalsIgnoreCase(d.getScope())) {
              errorMsg.append("Managed dependency ").append(toString(d)).append(" has banned scope, ");
            }
          }
        }
      }
      catch (XmlPullParserException e) {
        // Replaces "<" with "&lt;" in the parser message and ends with ", " like the other
        // messages, so the trim below still applies.
        errorMsg.append("Parsing Error: ").append(e.getMessage().replace("<", "&lt;")).append(", ");
      }

      if (errorMsg.length() > 0) {
        // Removes the final ", ". For example, two banned dependencies yield "Dependency
        // g:a:1.0:jar has banned scope, Managed dependency g:b:2.0 has banned scope".
        errorMsg.setLength(errorMsg.length() - 2);
        getRuleResult().addFailure("Banned scopes in POM: " + item.getPath() + ": " + errorMsg.toString());
      }
    }
  }

}
