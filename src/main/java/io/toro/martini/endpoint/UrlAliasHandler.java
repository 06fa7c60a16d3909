/*
 * Provides a HandlerMethod that also carries its endpoint, so the security interceptor and
 * metadata source can read the endpoint's settings.
 */
package io.toro.martini.endpoint;

import org.springframework.web.method.HandlerMethod;

final class UrlAliasHandler extends HandlerMethod {

    final UrlAliasEndpoint endpoint;

    UrlAliasHandler(HandlerMethod handlerMethod, UrlAliasEndpoint endpoint) {
        super(handlerMethod);
        this.endpoint = endpoint;
    }

    @Override
    public HandlerMethod createWithResolvedBean() {
        // The handler is already an object and not a bean name, so there is nothing to resolve and
        // the same instance is returned.
        return this;
    }

    @Override
    public String toString() {
        return endpoint.service();
    }
}
