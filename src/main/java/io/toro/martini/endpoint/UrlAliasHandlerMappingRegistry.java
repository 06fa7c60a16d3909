package io.toro.martini.endpoint;

import java.util.Map;

import org.springframework.web.servlet.HandlerMapping;

/**
 * A composite registry of {@link UrlAliasHandlerMapping}.
 */
public interface UrlAliasHandlerMappingRegistry {

    /**
     * Adds the registration's endpoint to the mapping for its key, creating that mapping if
     * needed.
     */
    void register(UrlAliasRegistration registration);

    /**
     * Drops the mapping kept for this endpoint's key.
     */
    void unregister(UrlAliasEndpoint endpoint);

    /**
     * Returns all the handlers
     */
    Map<String, HandlerMapping> getHandlers();
}
