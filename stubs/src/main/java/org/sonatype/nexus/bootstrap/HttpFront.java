/*
 * Stand-in for the host: its HTTP front. Serves every PlexusResource under /service/local at its
 * URI template ({name} parts become request attributes, the rest of the path is the remaining
 * part), asks for basic authentication, enforces the resource's perms[...] protection with Shiro,
 * reads XML bodies into the payload instance and writes results back with XStream.
 */
package org.sonatype.nexus.bootstrap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.eclipse.sisu.BeanEntry;
import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.plexus.rest.resource.PlexusResource;

final class HttpFront
{
  static final String ROOT = "/service/local";

  private static final Logger log = LoggerFactory.getLogger(HttpFront.class);

  private static final Pattern PERMS = Pattern.compile("perms\\[([^\\]]+)\\]");

  private final List<Mount> mounts = new ArrayList<>();

  private final XStream xstream = new XStream();

  private final HttpServer server;

  HttpFront(final int port) throws IOException {
    xstream.autodetectAnnotations(true);
    xstream.allowTypesByWildcard(new String[]{"com.telralix.**"});
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
  }

  /**
   * Mounts the resources and starts serving.
   */
  void start(final Iterable<? extends BeanEntry<?, PlexusResource>> resources) {
    for (BeanEntry<?, PlexusResource> entry : resources) {
      final Mount mount = new Mount(entry.getValue());
      mounts.add(mount);
      log.info("Mounted {}{} ({})", ROOT, mount.resource.getResourceUri(), entry.getImplementationClass().getSimpleName());
    }
    log.info("Mounted resources: {}", mounts.size());
    server.createContext(ROOT + "/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    log.info("Serving http://127.0.0.1:{}{}", getPort(), ROOT);
  }

  int getPort() {
    return server.getAddress().getPort();
  }

  void stop() {
    server.stop(0);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    try (exchange) {
      final Subject subject = login(exchange.getRequestHeaders().getFirst("Authorization"));
      if (subject == null) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"host\"");
        send(exchange, 401, "Unauthorized");
        return;
      }
      final String path = exchange.getRequestURI().getPath().substring(ROOT.length());
      Mount found = null;
      Matcher matcher = null;
      for (Mount mount : mounts) {
        final Matcher m = mount.template.matcher(path);
        if (m.matches() && (found == null || matcher.group(matcher.groupCount()).length() > m.group(m.groupCount()).length())) {
          found = mount;
          matcher = m;
        }
      }
      if (found == null) {
        send(exchange, 404, "Not Found");
        return;
      }
      final Method method = Method.valueOf(exchange.getRequestMethod());
      final String permission = permission(found.resource, method);
      if (permission != null && !subject.isPermitted(permission)) {
        send(exchange, 403, "Forbidden");
        return;
      }
      final Request request = new Request(method,
          new Reference(exchange.getRequestURI().toString(), exchange.getRequestURI().getRawQuery(),
              matcher.group(matcher.groupCount())),
          exchange.getRequestBody());
      for (int i = 0; i < found.names.size(); i++) {
        request.getAttributes().put(found.names.get(i), matcher.group(i + 1));
      }
      request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
      request.getClientInfo().setAgent(exchange.getRequestHeaders().getFirst("User-Agent"));
      final Mount mount = found;
      subject.execute(() -> {
        HostClientInfoProvider.set(new ClientInfo(String.valueOf(subject.getPrincipal()),
            request.getClientInfo().getAddress(), request.getClientInfo().getAgent()));
        try {
          invoke(exchange, mount.resource, request);
        }
        finally {
          HostClientInfoProvider.set(null);
        }
        return null;
      });
    }
    catch (Exception e) {
      log.warn("Request failed: {}", exchange.getRequestURI(), e);
    }
  }

  private void invoke(final HttpExchange exchange, final PlexusResource resource, final Request request)
      throws IOException
  {
    final Context context = new Context();
    final Response response = new Response();
    try {
      final Object result;
      if (Method.GET.equals(request.getMethod())) {
        result = resource.get(context, request, response, new Variant());
      }
      else if (Method.POST.equals(request.getMethod())) {
        result = resource.post(context, request, response, payload(resource, request));
      }
      else if (Method.PUT.equals(request.getMethod())) {
        result = resource.put(context, request, response, payload(resource, request));
      }
      else if (Method.DELETE.equals(request.getMethod())) {
        resource.delete(context, request, response);
        result = null;
      }
      else {
        send(exchange, 405, "Method Not Allowed");
        return;
      }
      final int status = response.getStatus() != null ? response.getStatus().getCode() : result == null ? 204 : 200;
      if (result == null) {
        exchange.sendResponseHeaders(status, -1);
      }
      else if (result instanceof InputStream) {
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, 0);
        try (InputStream in = (InputStream) result; OutputStream out = exchange.getResponseBody()) {
          in.transferTo(out);
        }
      }
      else {
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        send(exchange, status, xstream.toXML(result));
      }
    }
    catch (ResourceException e) {
      send(exchange, e.getStatus().getCode(), e.getMessage());
    }
    catch (RuntimeException e) {
      log.warn("Resource failed: {}", request.getResourceRef(), e);
      send(exchange, 500, String.valueOf(e.getMessage()));
    }
  }

  /**
   * An XML body is read into the resource's payload instance; a resource without one reads the body itself.
   */
  private Object payload(final PlexusResource resource, final Request request) throws IOException {
    final Object payload = resource.getPayloadInstance();
    if (payload == null) {
      return null;
    }
    final byte[] body = request.getEntityStream().readAllBytes();
    if (body.length == 0) {
      return null;
    }
    xstream.processAnnotations(payload.getClass());
    return xstream.fromXML(new ByteArrayInputStream(body), payload);
  }

  /**
   * Null when the resource asks for no permission, else perms[x] with the action of the HTTP method.
   */
  private static String permission(final PlexusResource resource, final Method method) {
    final Matcher perms = PERMS.matcher(resource.getResourceProtection().getFilterExpression());
    if (!perms.find()) {
      return null;
    }
    final String action = Method.GET.equals(method) ? "read" : Method.POST.equals(method) ? "create"
        : Method.PUT.equals(method) ? "update" : "delete";
    return perms.group(1) + ":" + action;
  }

  private static Subject login(final String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    final String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
        StandardCharsets.UTF_8).split(":", 2);
    final Subject subject = new Subject.Builder(SecurityUtils.getSecurityManager()).buildSubject();
    try {
      subject.login(new UsernamePasswordToken(credentials[0], credentials.length > 1 ? credentials[1] : ""));
      return subject;
    }
    catch (AuthenticationException e) {
      return null;
    }
  }

  private static void send(final HttpExchange exchange, final int status, final String text) throws IOException {
    final byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * A resource at its URI template; the last group is the remaining part of the path.
   */
  private static final class Mount
  {
    private final PlexusResource resource;

    private final List<String> names = new ArrayList<>();

    private final Pattern template;

    private Mount(final PlexusResource resource) {
      this.resource = resource;
      final Matcher parts = Pattern.compile("\\{([^}]+)\\}").matcher(resource.getResourceUri());
      final StringBuilder regex = new StringBuilder();
      int last = 0;
      while (parts.find()) {
        regex.append(Pattern.quote(resource.getResourceUri().substring(last, parts.start()))).append("([^/]+)");
        names.add(parts.group(1));
        last = parts.end();
      }
      regex.append(Pattern.quote(resource.getResourceUri().substring(last))).append("(/.*|)");
      this.template = Pattern.compile(regex.toString());
    }
  }
}
