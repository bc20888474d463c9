/*
 * Gives staging rules that inspect POM files a shared base: a subclass calls readPOMModel on a
 * walked file item to get a parsed Maven model. The constructor only hands the repository and the
 * shared rule result to the parent processor.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractStagingRuleWalkerProcessor;
import com.telralix.nexus.staging.rule.RuleResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.maven.model.Model;
import org.codehaus.plexus.util.ReaderFactory;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.nexus.maven.MavenXpp3Reader;
import org.sonatype.nexus.proxy.item.StorageFileItem;
import org.sonatype.nexus.proxy.repository.Repository;

/**
 * Abstract {@link org.sonatype.nexus.proxy.walker.WalkerProcessor} for staging rules to process POMs. It offers
 * some POM related methods.
 */
public abstract class AbstractPOMStagingRuleWalkerProcessor
    extends AbstractStagingRuleWalkerProcessor
{
  public AbstractPOMStagingRuleWalkerProcessor(final Repository repository, final RuleResult ruleEvaluationResult) {
    super(repository, ruleEvaluationResult);
  }

  protected Model readPOMModel(final StorageFileItem item)
      throws IOException, XmlPullParserException
  {
    // Both the item stream and the XML reader are closed whether parsing returns or throws. The
    // reader picks its character encoding from the XML declaration. Malformed XML reaches the
    // caller as XmlPullParserException.
    try (InputStream input = item.getInputStream(); Reader reader = ReaderFactory.newXmlReader(input)) {
      return new MavenXpp3Reader().read(reader);
    }
  }
}
