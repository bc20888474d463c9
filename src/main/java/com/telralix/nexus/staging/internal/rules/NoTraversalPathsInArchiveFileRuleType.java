/*
 * Describes the archive traversal rule: its id, display name and description.
 */
package com.telralix.nexus.staging.internal.rules;

import com.telralix.nexus.staging.rule.AbstractRuleType;

import javax.inject.Named;
import javax.inject.Singleton;

@Named(NoTraversalPathsInArchiveFileRuleType.TYPE_ID)
@Singleton
public class NoTraversalPathsInArchiveFileRuleType
    extends AbstractRuleType
{
  public static final String TYPE_ID = "no-traversal-paths-in-archive-file";

  @Override
  public String getDescription() {
    return "Validate that archive files don't contain paths that allow file system traversal on unpack.";
  }

  @Override
  public String getId() {
    return TYPE_ID;
  }

  @Override
  public String getName() {
    return "Archives must not contain insecure paths";
  }
}
