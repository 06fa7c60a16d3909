/*
 * Immutable description of one url alias endpoint: the path it is served at, the HTTP methods it
 * accepts, whether callers must sign in and which users or groups may call it, and the service it
 * names.
 */
package io.toro.martini.endpoint;

import java.util.Collection;
import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Publishes a service under the HTTP path urlAlias, below the API base path. Missing collections
 * are read as empty, so an endpoint read from JSON may leave them out.
 */
public record UrlAliasEndpoint(
    String name,
    String packageName,
    String urlAlias,
    Collection<HttpMethod> httpMethods,
    boolean secured,
    Collection<String> users,
    Collection<String> groups,
    String service) implements Endpoint {

    /**
     * A null collection becomes an empty immutable List.of(), so callers iterate without null
     * checks; the server tests treat an empty method list as any method.
     */
    public UrlAliasEndpoint {
        httpMethods = httpMethods == null ? List.of() : httpMethods;
        users = users == null ? List.of() : users;
        groups = groups == null ? List.of() : groups;
    }

    public Endpoint.Type type() {
        return Endpoint.Type.URL_ALIAS;
    }
}
