/*
 * Stand-in for the host: a bundle of messages, each method giving its @DefaultMessage.
 */
package org.sonatype.goodies.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface MessageBundle
{
  @Retention(RetentionPolicy.RUNTIME)
  @interface DefaultMessage
  {
    String value();
  }
}
