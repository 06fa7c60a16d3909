/*
 * Keeps one handler mapping for each endpoint key, creating it on that endpoint's first
 * registration, and exposes all of them as a read-only map. The key joins the endpoint type, the
 * package name when present, and the endpoint name. New mappings get the stored interceptors and
 * are initialized through the application context, so setApplicationContext must run before the
 * first register.
 */
package io.toro.martini.endpoint;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

final class SimpleUrlAliasHandlerMappingRegistry
    implements UrlAliasHandlerMappingRegistry, ApplicationContextAware {

    /**
     * ConcurrentHashMap makes computeIfAbsent atomic, so concurrent registrations for the same key
     * share one mapping.
     */
    private final Map<String, UrlAliasHandlerMapping> handlerMappings = new ConcurrentHashMap<>();
    private HandlerInterceptor[] handlerInterceptors;
    private final String apiBasePath;
    private ApplicationContext applicationContext;

    public SimpleUrlAliasHandlerMappingRegistry(String apiBasePath) {
        this.apiBasePath = apiBasePath;
    }

    @Override
    public void register(UrlAliasRegistration registration) {
        // The mapping found or created for the key then registers the endpoint under its name.
        // Registering the same endpoint again reuses the existing mapping and replaces the route
        // inside it.
        handlerMappings.computeIfAbsent(generateKey(registration.endpoint), key -> createMapping())
            .registerEndpoint(registration);
    }

    @Override
    public void unregister(UrlAliasEndpoint endpoint) {
        // Drops the mapping stored for the endpoint's key from the map; no call is made on the
        // removed mapping itself.
        handlerMappings.remove(generateKey(endpoint));
    }

    @Override
    public Map<String, HandlerMapping> getHandlers() {
        // This read-only view reflects later registrations and removals, and callers cannot change
        // the map through it.
        return Collections.unmodifiableMap(handlerMappings);
    }

    private String generateKey(UrlAliasEndpoint endpoint) {
        String name = endpoint.name();
        if (endpoint.packageName() != null) {
            name = endpoint.packageName() + ":" + name;
        }
        // For example, package "shop" and name "orders" give the type followed by "-shop:orders";
        // with no package the result is the type followed by "-orders".
        return endpoint.type() + "-" + name;
    }

    protected UrlAliasHandlerMapping createMapping() {
        DefaultUrlAliasHandlerMapping urlAliasHandlerMapping
            = new DefaultUrlAliasHandlerMapping(apiBasePath);

        urlAliasHandlerMapping.setInterceptors(handlerInterceptors);
        // Runs the bean callbacks, including afterPropertiesSet, so the mapping is configured
        // before it is stored in the map.
        applicationContext.getAutowireCapableBeanFactory()
            .initializeBean(urlAliasHandlerMapping, null);
        return urlAliasHandlerMapping;
    }

    public void setHandlerInterceptors(HandlerInterceptor[] handlerInterceptors) {
        this.handlerInterceptors = handlerInterceptors;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
