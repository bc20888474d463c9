/*
 * Stand-in for the host: creates message bundles (as org.sonatype.sisu.goodies.i18n.I18N does).
 */
package org.sonatype.goodies.i18n;

public final class I18N
{
  private I18N() {
  }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    return org.sonatype.sisu.goodies.i18n.I18N.create(type,
        method -> method.getAnnotation(MessageBundle.DefaultMessage.class).value());
  }
}
