/*
 * Stand-in for the host: HTTP methods.
 */
package org.restlet.data;

public final class Method
{
  public static final Method GET = new Method("GET");

  public static final Method POST = new Method("POST");

  public static final Method PUT = new Method("PUT");

  public static final Method DELETE = new Method("DELETE");

  private final String name;

  private Method(final String name) {
    this.name = name;
  }

  public static Method valueOf(final String name) {
    for (Method method : new Method[]{GET, POST, PUT, DELETE}) {
      if (method.name.equals(name)) {
        return method;
      }
    }
    // An unknown name gives null here, whereas Restlet's Method.valueOf creates a new Method.
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
