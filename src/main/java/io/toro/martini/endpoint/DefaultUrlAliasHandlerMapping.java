/*
 * Runs a Spring MVC handler mapping whose routes are added and removed at runtime instead of being
 * found by scanning beans. register builds a RequestMappingInfo from an endpoint's alias, prefixed
 * with the base path and limited to the endpoint's HTTP methods. It then makes the invoke method
 * of a UrlAlias holding the registration's trigger the handler, and records the mapping under the
 * key so unregister can find it later. afterPropertiesSet should run before any register call,
 * because it builds the BuilderConfiguration that every new mapping receives. On a match,
 * handleMatch stores the best pattern, the decoded URI template variables and any producible media
 * types as request attributes, which UrlAlias later reads.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.MediaType;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.AbstractHandlerMethodMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

final class DefaultUrlAliasHandlerMapping extends AbstractHandlerMethodMapping<RequestMappingInfo>
    implements InitializingBean, UrlAliasHandlerMapping {

    /**
     * Maps each key to the mapping currently registered in the superclass registry, which is how
     * unregister knows what to remove. It is a concurrent map with an initial capacity of 8.
     */
    private final Map<String, RequestMappingInfo> activeMappings;
    /**
     * Always starts with "/", and createRequestMappingInfo puts it in front of every alias, so
     * "/api" and alias "/orders" give "/api/orders".
     */
    private final String basePath;
    private ContentNegotiationManager contentNegotiationManager = new ContentNegotiationManager();
    /**
     * Starts with defaults and is rebuilt in afterPropertiesSet from the setter values; each
     * mapping built later gets this instance through options(config).
     */
    private RequestMappingInfo.BuilderConfiguration config = new RequestMappingInfo.BuilderConfiguration();
    private boolean useTrailingSlashMatch;
    private boolean useSuffixPatternMatch;
    private boolean useRegisteredSuffixPatternMatch;

    DefaultUrlAliasHandlerMapping() {
        this("/");
    }

    DefaultUrlAliasHandlerMapping(String basePath) {
        this.activeMappings = new ConcurrentHashMap<>(8);
        // Adds a leading slash when it is missing, so "api" becomes "/api".
        this.basePath = basePath.startsWith("/") ? basePath : "/" + basePath;
    }

    public void setContentNegotiationManager(ContentNegotiationManager contentNegotiationManager) {
        Preconditions.checkNotNull(contentNegotiationManager, "ContentNegotiationManager must not be null");
        this.contentNegotiationManager = contentNegotiationManager;
    }

    public void setUseSuffixPatternMatch(boolean useSuffixPatternMatch) {
        this.useSuffixPatternMatch = useSuffixPatternMatch;
    }

    public void setUseRegisteredSuffixPatternMatch(boolean useRegisteredSuffixPatternMatch) {
        this.useRegisteredSuffixPatternMatch = useRegisteredSuffixPatternMatch;
        // Turning registered suffix matching on also turns plain suffix matching on. Turning it
        // off leaves the earlier suffix setting as it was.
        this.useSuffixPatternMatch = useRegisteredSuffixPatternMatch || this.useSuffixPatternMatch;
    }

    public void setUseTrailingSlashMatch(boolean useTrailingSlashMatch) {
        this.useTrailingSlashMatch = useTrailingSlashMatch;
    }

    @Override
    public void afterPropertiesSet() {
        // Reads the setter values as they are now, so setters called after this only reach
        // mappings built after the next afterPropertiesSet.
        this.config = new RequestMappingInfo.BuilderConfiguration();
        config.setUrlPathHelper(getUrlPathHelper());
        config.setPathMatcher(getPathMatcher());
        config.setSuffixPatternMatch(this.useSuffixPatternMatch);
        config.setTrailingSlashMatch(this.useTrailingSlashMatch);
        config.setRegisteredSuffixPatternMatch(this.useRegisteredSuffixPatternMatch);
        config.setContentNegotiationManager(this.contentNegotiationManager);
        // The superclass then calls initHandlerMethods, which does nothing here, so no beans are
        // scanned and the mapping starts empty.
        super.afterPropertiesSet();
    }

    @Override
    protected final void initHandlerMethods() {
        // intentionally empty, as we register the methods
    }

    @Override
    protected final void detectHandlerMethods(Object handler) {
        // Bean detection is not supported; handlers come only from register.
        throw new UnsupportedOperationException();
    }

    /**
     * The key becomes the mapping name and the lookup key in activeMappings. A null or empty key,
     * or a null registration, throws IllegalArgumentException before anything changes.
     */
    void register(String key, UrlAliasRegistration registration) {
        Preconditions.checkArgument(key != null && !key.isEmpty(),
            "key is required");
        Preconditions.checkArgument(registration != null,
            "url alias to registration is required");

        // A mapping already under the key is unregistered first, so registering again replaces
        // it. activeMappings is updated only after registerHandlerMethod returns, so a failed
        // registration leaves no entry under the key.
        RequestMappingInfo mapping = createRequestMappingInfo(key, registration.endpoint);
        UrlAlias urlAlias = new UrlAlias(registration.trigger);
        // Binds the handler method to this UrlAlias instance itself rather than to a bean name, so
        // there is never a bean to look up at request time.
        HandlerMethod handlerMethod = super.createHandlerMethod(urlAlias, UrlAlias.INVOKE_METHOD);
        // Wrapping keeps the endpoint next to the handler for the security metadata source and
        // makes createWithResolvedBean return the same object.
        handlerMethod = new UrlAliasHandler(handlerMethod, registration.endpoint);
        unregister(key);
        // The handler passed here is already a UrlAliasHandler, which createHandlerMethod below
        // returns unchanged, so no method is needed.
        this.registerHandlerMethod(handlerMethod, null, mapping);
        activeMappings.put(key, mapping);
    }

    void unregister(String key) {
        if (key == null) {
            return;
        }

        // Removing from the map first means a second unregister for the same key finds nothing and
        // returns early.
        RequestMappingInfo found = activeMappings.remove(key);
        if (found == null) {
            return;
        }

        // Takes the mapping out of the superclass registry, so later requests no longer match it.
        this.unregisterMapping(found);
    }

    @Override
    protected final HandlerMethod createHandlerMethod(Object handler, final Method method) {
        if (handler instanceof UrlAliasHandler) {
            return (UrlAliasHandler)handler;
        }
        return super.createHandlerMethod(handler, method);
    }

    @Override
    protected void handleMatch(RequestMappingInfo mapping, String lookupPath, HttpServletRequest request) {
        // The superclass's own match handling runs first; the attributes set below are added to
        // the request after it.
        super.handleMatch(mapping, lookupPath, request);
        Set<String> patterns = mapping.getPatternsCondition().getPatterns();
        final String bestPattern;
        final Map<String, String> uriVariables;
        // When there are no patterns, the lookup path is used as the pattern and there are no
        // variables. Mappings built by createRequestMappingInfo carry one path each, so they take
        // the else branch.
        if (patterns.isEmpty()) {
            bestPattern = lookupPath;
            uriVariables = Collections.emptyMap();
        } else {
            bestPattern = patterns.iterator().next();
            // For example, pattern "/api/orders/{id}" and lookup path "/api/orders/42" give
            // {id=42}.
            uriVariables = getPathMatcher().extractUriTemplateVariables(bestPattern, lookupPath);
        }
        request.setAttribute(BEST_MATCHING_PATTERN_ATTRIBUTE, bestPattern);

        // Decodes the variables according to the url path helper's settings before they are
        // published for UrlAlias and UrlAliasContext to read.
        Map<String, String> decodedUriVariables = getUrlPathHelper()
            .decodePathVariables(request, uriVariables);
        request.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, decodedUriVariables);

        // Set only when the matched mapping declares produces conditions.
        if (!mapping.getProducesCondition().getProducibleMediaTypes().isEmpty()) {
            Set<MediaType> mediaTypes = mapping.getProducesCondition().getProducibleMediaTypes();
            request.setAttribute(PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE, mediaTypes);
        }
    }

    @Override
    protected boolean isHandler(Class<?> beanType) {

        // intentionally unimplemented
        throw new UnsupportedOperationException("Intentionally unimplemented");
    }

    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {

        // intentionally unimplemented
        throw new UnsupportedOperationException("Intentionally unimplemented");
    }

    /**
     * Gives the superclass the mapping's path patterns, which it uses to index direct URL lookups.
     */
    @Override
    protected Set<String> getMappingPathPatterns(RequestMappingInfo mapping) {
        return mapping.getPatternsCondition().getPatterns();
    }

    @Override
    protected RequestMappingInfo getMatchingMapping(RequestMappingInfo mapping, HttpServletRequest request) {
        // Returns null when the request fails any of the mapping's conditions, such as path or
        // HTTP method; otherwise it returns a copy narrowed to what matched.
        return mapping.getMatchingCondition(request);
    }

    @Override
    protected Comparator<RequestMappingInfo> getMappingComparator(HttpServletRequest request) {
        // Ranks candidate matches against this request, so the more specific mapping comes first
        // when several match.
        return (left, right) -> left.compareTo(right, request);
    }

    private RequestMappingInfo createRequestMappingInfo(final String key, final UrlAliasEndpoint endpoint) {
        // Trims and adds a leading slash, so " orders " becomes "/orders".
        String alias = endpoint.urlAlias().trim();
        if (!alias.startsWith("/")) {
            alias = "/" + alias;
        }

        String pathToUse = basePath + alias;

        // Converts each HTTP method by name. A name with no RequestMethod constant makes valueOf
        // throw IllegalArgumentException. An empty set gives no method condition, which Spring
        // treats as matching every method.
        RequestMethod[] methods = endpoint.httpMethods().stream()
            .map(m -> RequestMethod.valueOf(m.name()))
            .toArray(RequestMethod[]::new);

        // The key is the mapping name, and the shared config supplies the path matcher, url path
        // helper and suffix and trailing-slash rules.
        return RequestMappingInfo.paths(pathToUse)
            .methods(methods)
            .mappingName(key)
            .options(config)
            .build();
    }

    @Override
    public void registerEndpoint(UrlAliasRegistration registration) {
        // Uses the endpoint name as the key, so registering an endpoint with the same name again
        // replaces the route it had in this mapping.
        register(registration.endpoint.name(), registration);
    }

    @Override
    public void unregisterEndpoint(UrlAliasEndpoint endpoint) {
        unregister(endpoint.name());
    }
}
