package com.telralix.nexus.staging.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.telralix.nexus.staging.internal.task.WorkflowTestSupport;

/**
 * The REST resources as clients call them, through the host's HTTP front; state behind the licence
 * check is prepared with the workflow's classes as the workflow tests do.
 */
abstract class RestTestSupport
    extends WorkflowTestSupport
{
  static final String ADMIN = "admin:admin123";

  static final String DEPLOYMENT = "deployment:deployment123";

  static final String NO_LICENCE = "402 No licence installed: feature 'staging' is not licensed";

  private static final HttpClient client = HttpClient.newHttpClient();

  /**
   * Calls /service/local/staging + path as the user (none if null) with the agent "junit" unless a
   * User-Agent is given; the answer is the status, a blank and the body.
   */
  static String http(final String user, final String method, final String path, final String body,
                     final String... userAgent) throws Exception
  {
    final HttpRequest.Builder request = HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + host.getPort() + "/service/local/staging" + path))
        .header("User-Agent", userAgent.length > 0 ? userAgent[0] : "junit")
        .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    if (user != null) {
      request.header("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    final var response = client.send(request.build(), BodyHandlers.ofString());
    return response.statusCode() + " " + response.body();
  }

  static String get(final String path) throws Exception {
    return http(ADMIN, "GET", path, null);
  }

  static String root() {
    return "http://127.0.0.1:" + host.getPort() + "/service/local/";
  }
}
