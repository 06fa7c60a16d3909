package io.toro.martini.endpoint;

import org.springframework.web.servlet.HandlerMapping;

/**
 * Resolves url alias handlers. Differs from Spring {@link org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping}
 * in that it doesn't support annotations, but instead directly deals with wildcards and custom
 * http mapping URLs.
 */
public interface UrlAliasHandlerMapping extends HandlerMapping {

    /**
     * The default implementation keys the registration by its endpoint name.
     */
    void registerEndpoint(UrlAliasRegistration registration);

    /**
     * The default implementation removes the entry stored under the endpoint's name and ignores
     * unknown names.
     */
    void unregisterEndpoint(UrlAliasEndpoint endpoint);
}
