/*
 * Stand-in for the host: a content listing.
 */
package org.sonatype.nexus.rest.model;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("content")
public class ContentListResourceResponse
{
  private final List<ContentListResource> data = new ArrayList<>();

  public void addData(final ContentListResource item) {
    data.add(item);
  }
}
