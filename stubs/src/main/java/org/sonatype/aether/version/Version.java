/*
 * Stand-in for the host: a version of an artifact or client, ordered.
 */
package org.sonatype.aether.version;

public interface Version
    extends Comparable<Version>
{
}
