/*
 * Carries the parameters of one deploy through the DeployRequest interface: an optional path, the
 * repository type, an action derived from the HTTP method, the accept mode and a fixed property
 * map. The static createFrom methods read the client address and user agent from the Restlet
 * request and the current subject from Shiro, then pass them to the constructor.
 * convertQueryParametersToProperties can supply the user properties from prefixed query
 * parameters.
 */
package com.telralix.nexus.staging.rest;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.telralix.nexus.staging.AcceptMode;
import com.telralix.nexus.staging.DeployRequest;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.sonatype.nexus.proxy.access.Action;

/**
 * A deploy request as the REST resources and the bundle upload make it. Its matched properties are
 * the user's properties overlaid by the system ones (ip, userId, userAgent), so a user property
 * cannot pose as the client.
 */
public class RestDeployRequest
    implements DeployRequest
{
  private final String path;

  private final String repositoryType;

  private final Action action;

  private final AcceptMode acceptMode;

  private final Map<String, String> matchedProperties;

  public RestDeployRequest(final @Nullable String path, final String repositoryType, final Action action,
                           final AcceptMode acceptMode, final Map<String, String> systemProperties,
                           final @Nullable Map<String, String> userProperties)
  {
    this.path = path;
    this.repositoryType = repositoryType;
    this.action = action;
    this.acceptMode = acceptMode;
    // User properties go in first and system properties second, so on a shared key the system
    // value wins. For example, user {userId=x, team=core} with system {userId=y} gives {userId=y,
    // team=core}. ImmutableMap.copyOf then freezes the map and rejects null keys and values, so a
    // null entry in userProperties throws a NullPointerException.
    final Map<String, String> matched = Maps.newHashMap();
    if (userProperties != null) {
      matched.putAll(userProperties);
    }
    matched.putAll(systemProperties);
    this.matchedProperties = ImmutableMap.copyOf(matched);
  }

  public static RestDeployRequest createFrom(final String repositoryType, final @Nullable String path,
                                             final Request request, final AcceptMode acceptMode)
  {
    // Same as the five-argument form with no user properties, so only the system properties are
    // matched.
    return createFrom(repositoryType, path, request, acceptMode, null);
  }

  /**
   * The system properties are the request's client address (ip), the current user (userId) and its
   * user agent (userAgent), each only when known; the action follows the HTTP method.
   */
  public static RestDeployRequest createFrom(final String repositoryType, final @Nullable String path,
                                             final Request request, final AcceptMode acceptMode,
                                             final @Nullable Map<String, String> userProperties)
  {
    final Map<String, String> system = Maps.newHashMap();
    // The current Shiro subject's principal. It is null when no one is authenticated, in which
    // case userId is left out.
    final Object principal = SecurityUtils.getSubject().getPrincipal();
    putIfNotEmpty(system, "ip", request.getClientInfo().getAddress());
    putIfNotEmpty(system, "userId", principal == null ? null : principal.toString());
    putIfNotEmpty(system, "userAgent", request.getClientInfo().getAgent());
    return new RestDeployRequest(path, repositoryType, action(request.getMethod()), acceptMode, system, userProperties);
  }

  /**
   * The query parameters whose names start with the prefix, by name (without the prefix if asked).
   */
  public static Map<String, String> convertQueryParametersToProperties(final Request request, final String prefix,
                                                                       final boolean stripPrefix)
  {
    final Map<String, String> result = Maps.newHashMap();
    // Names are matched with a case-sensitive startsWith. With prefix p. and stripPrefix true, the
    // query p.team=core&x=1 gives {team=core}; with stripPrefix false it gives {p.team=core}. An
    // empty prefix takes every parameter.
    for (Map.Entry<String, String> entry : request.getResourceRef().getQueryAsForm().getValuesMap().entrySet()) {
      if (entry.getKey().startsWith(prefix)) {
        result.put(stripPrefix ? entry.getKey().substring(prefix.length()) : entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  private static void putIfNotEmpty(final Map<String, String> map, final String key, final @Nullable String value) {
    // Skips null and empty values, so client data that is missing never becomes a property.
    if (!Strings.isNullOrEmpty(value)) {
      map.put(key, value);
    }
  }

  private static Action action(final Method method) {
    if (Method.GET.equals(method)) {
      return Action.read;
    }
    // Only GET maps to read, and only DELETE maps to delete. Every other method, such as POST, PUT
    // or HEAD, counts as create.
    return Method.DELETE.equals(method) ? Action.delete : Action.create;
  }

  @Override
  public AcceptMode getAcceptMode() {
    return acceptMode;
  }

  @Override
  public String getRepositoryType() {
    return repositoryType;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public Map<String, String> getMatchedProperties() {
    return matchedProperties;
  }

  @Override
  public Action getAction() {
    return action;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{path=" + path + ", type=" + repositoryType + ", action=" + action
        + ", mode=" + acceptMode + ", properties=" + matchedProperties + "}";
  }
}
