/*
 * Checks staged POMs for required project metadata and for dynamic dependency versions. The
 * evaluator supplies a POM-only walker filter and a per-repository processor. The processor parses
 * each POM and acts only when it has no parent element. It then adds a message for each missing
 * field and for each dynamic version found in dependencyManagement, dependencies and the same two
 * sections of every profile. All messages for one POM end up in a single failure, and a parse
 * error becomes its own failure.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractStagingRuleEvaluator;
import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.IOException;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.Profile;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerFilter;

/**
 * Rule evaluator which checks POMs for to be sure the contents is in conformance.
 *
 * Current rules, for POMs without a parent:
 *   - name, description, url, licenses, scm URL and developers are required
 *   - Dependency, dependency management, and profile dependency/dependencyManagement cannot have dynamic version ranges
 */
@Named("pom-staging")
@Singleton
public class POMStagingRuleEvaluator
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
    // Each call creates a processor bound to the given repository and to the result that collects
    // its failures.
    return new POMStagingRuleWalkerProcessor(repository, ruleEvaluationResult);
  }

  private class POMStagingRuleWalkerProcessor
      extends AbstractPOMStagingRuleWalkerProcessor
  {
    public POMStagingRuleWalkerProcessor(final Repository repository,
                                         final RuleResult ruleEvaluationResult)
    {
      super(repository, ruleEvaluationResult);
    }

    @Override
    public void processFileItem(final WalkerContext context, final StorageFileItem item) throws Exception {
      validatePOM(item);
    }

    private void validatePOM(final StorageFileItem item) throws IOException, XmlPullParserException {
      StringBuilder errorMsg = new StringBuilder();

      try {

        Model model = readPOMModel(item);
        // A POM with a parent skips every check below, so child modules pass whatever they omit.
        if (model.getParent() == null) {
          if (StringUtils.isEmpty(model.getName())) {
            errorMsg.append("Project name missing, ");
          }

          if (StringUtils.isEmpty(model.getDescription())) {
            errorMsg.append("Project description missing, ");
          }

          if (StringUtils.isEmpty(model.getUrl())) {
            errorMsg.append("Project URL missing, ");
          }

          // Licenses and developers must each hold at least one entry; an empty list fails just
          // like a missing one.
          if ((model.getLicenses() == null) || model.getLicenses().isEmpty()) {
            errorMsg.append("License information missing, ");
          }

          // An scm element without a URL fails the same way as no scm element at all.
          if ((model.getScm() == null) || StringUtils.isEmpty(model.getScm().getUrl())) {
            errorMsg.append("SCM URL missing, ");
          }

          if ((model.getDevelopers() == null) || model.getDevelopers().isEmpty()) {
            errorMsg.append("Developer information missing, ");
          }

          validateDependencyManagement(model.getDependencyManagement(), errorMsg);
          validateDependencies(model.getDependencies(), errorMsg);
          validateProfiles(model.getProfiles(), errorMsg);
        }

      }
      catch (XmlPullParserException e) {
        // Replaces "<" with "&lt;" in the parser message and ends with ", " so the trim below
        // applies.
        errorMsg.append("Parsing Error: ").append(e.getMessage().replace("<", "&lt;")).append(", ");
      }

      if (errorMsg.length() > 0) {
        // Cuts the last two characters. These are ", " after a metadata message, or " \n" after a
        // dynamic-version message. Dynamic-version messages always come last because they are
        // added after the metadata checks.
        errorMsg.setLength(errorMsg.length() - 2);
        getRuleResult().addFailure("Invalid POM: " + item.getPath() + ": " + errorMsg.toString());
      }
    }

    private void validateDependencyManagement(DependencyManagement dependencyManagement, StringBuilder errorMsg) {
      // A POM or profile without a dependencyManagement element has nothing to check here.
      if (dependencyManagement == null) {
        return;
      }

      for (Dependency dependency : dependencyManagement.getDependencies()) {
        validateDependency(dependency, errorMsg);
      }
    }

    private void validateDependencies(List<Dependency> dependencies, StringBuilder errorMsg) {
      if (dependencies == null) {
        return;
      }

      for (Dependency dependency : dependencies) {
        validateDependency(dependency, errorMsg);
      }
    }

    private void validateProfiles(List<Profile> profiles, StringBuilder errorMsg) {
      if (profiles == null) {
        return;
      }

      // Profiles get the same dependency checks as the main model but none of the metadata checks.
      for (Profile profile : profiles) {
        validateDependencyManagement(profile.getDependencyManagement(), errorMsg);
        validateDependencies(profile.getDependencies(), errorMsg);
      }
    }

    private void validateDependency(Dependency dependency, StringBuilder errorMsg) {
      String version = dependency.getVersion();
      // Prefix and suffix checks are case-sensitive. "1.+" and "latest.release" are rejected,
      // while a range such as "[1.5,)" or a null version passes.
      if (version != null && (version.endsWith("+") || version.startsWith("latest"))) {
        // Each offending dependency adds a two-line message ending in " \n" rather than ", ".
        errorMsg.append("Invalid version for ").append(dependency).append(" - uses invalid dynamic version syntax.\n")
            .append("Replace with a fixed version or standard mathematical notation ")
            .append("e.g., [1.5,) for version 1.5 and higher. \n");
      }
    }
  }
}
