/*
 * Stand-in for the host: marks a member that is visible for tests only.
 */
package org.sonatype.sisu.goodies.common;

import java.lang.annotation.Documented;

@Documented
public @interface TestAccessible
{
}
