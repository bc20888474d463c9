/*
 * Stand-in for the host: the action a request takes on an item.
 */
package org.sonatype.nexus.proxy.access;

public enum Action
{
  create, read, delete;

  public boolean isReadAction() {
    return this == read;
  }
}
