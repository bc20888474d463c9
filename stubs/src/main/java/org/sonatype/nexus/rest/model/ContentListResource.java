/*
 * Stand-in for the host: one entry of a content listing (a file or a folder, or a repository).
 */
package org.sonatype.nexus.rest.model;

import java.util.Date;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("content-item")
public class ContentListResource
{
  private String resourceURI;

  private String text;

  private String description;

  private boolean leaf;

  private Date lastModified;

  private long sizeOnDisk;

  public void setResourceURI(final String resourceURI) {
    this.resourceURI = resourceURI;
  }

  public void setText(final String text) {
    this.text = text;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public void setLeaf(final boolean leaf) {
    this.leaf = leaf;
  }

  public void setLastModified(final Date lastModified) {
    this.lastModified = lastModified;
  }

  public void setSizeOnDisk(final long sizeOnDisk) {
    this.sizeOnDisk = sizeOnDisk;
  }
}
