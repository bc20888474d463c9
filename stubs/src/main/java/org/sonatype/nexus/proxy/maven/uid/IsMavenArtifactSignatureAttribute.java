/*
 * Stand-in for the host: whether an item is a PGP signature (.asc).
 */
package org.sonatype.nexus.proxy.maven.uid;

import org.sonatype.nexus.proxy.item.RepositoryItemUid;
import org.sonatype.nexus.proxy.item.uid.Attribute;
import org.sonatype.nexus.proxy.maven.gav.M2ArtifactRecognizer;

public class IsMavenArtifactSignatureAttribute
    implements Attribute<Boolean>
{
  @Override
  public Boolean getValueFor(final RepositoryItemUid uid) {
    return M2ArtifactRecognizer.isSignature(uid.getPath());
  }
}
