/*
 * Stand-in for the host: the client of a request (its address and user agent).
 */
package org.restlet.data;

public class ClientInfo
{
  private String address;

  private String agent;

  public String getAddress() {
    return address;
  }

  public void setAddress(final String address) {
    this.address = address;
  }

  public String getAgent() {
    return agent;
  }

  public void setAgent(final String agent) {
    this.agent = agent;
  }
}
