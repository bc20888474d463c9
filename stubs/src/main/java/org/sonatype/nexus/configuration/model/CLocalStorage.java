/*
 * Stand-in for the host: where a repository keeps its items (provider "file" and a file: URL).
 */
package org.sonatype.nexus.configuration.model;

public class CLocalStorage
{
  private String provider;

  private String url;

  public void setProvider(final String provider) {
    this.provider = provider;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }
}
