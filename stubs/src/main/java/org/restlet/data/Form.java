/*
 * Stand-in for the host: the parameters of a query string.
 */
package org.restlet.data;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Form
{
  private final Map<String, String> values = new LinkedHashMap<>();

  public Form(final String query) {
    if (query != null && !query.isEmpty()) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        // Keeps only the first value of a repeated name, unlike Restlet's Form, which keeps every
        // parameter.
        values.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
  }

  public String getFirstValue(final String name) {
    return values.get(name);
  }

  public Map<String, String> getValuesMap() {
    return values;
  }
}
