/*
 * Stand-in for the host: who made the current request (user id and address; the user agent is not kept).
 */
package org.sonatype.nexus.auth;

public class ClientInfo
{
  private final String userid;

  private final String remoteIP;

  public ClientInfo(final String userid, final String remoteIP, final String userAgent) {
    this.userid = userid;
    this.remoteIP = remoteIP;
  }

  public String getUserid() {
    return userid;
  }

  public String getRemoteIP() {
    return remoteIP;
  }
}
