/*
 * Stand-in for the host: something a condition evaluates, with its explanations.
 */
package org.sonatype.nexus.plugins.capabilities;

public interface Evaluable
{
  boolean isSatisfied();

  String explainSatisfied();

  String explainUnsatisfied();
}
