/*
 * Stand-in for the host: what a repository lets be stored (ALLOW_WRITE_ONCE refuses to store over
 * an existing item other than maven metadata).
 */
package org.sonatype.nexus.proxy.repository;

public enum RepositoryWritePolicy
{
  ALLOW_WRITE, ALLOW_WRITE_ONCE, READ_ONLY
}
