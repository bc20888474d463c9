/*
 * Stand-in for the host: creates message bundles; each message is its @DefaultMessage, formatted
 * with the call's arguments (String.format).
 */
package org.sonatype.sisu.goodies.i18n;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

public final class I18N
{
  private I18N() {
  }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    return create(type, method -> method.getAnnotation(MessageBundle.DefaultMessage.class).value());
  }

  public static <T> T create(final Class<T> type, final Function<Method, String> defaultMessage) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> String.format(defaultMessage.apply(method), args == null ? new Object[0] : args)));
  }
}
