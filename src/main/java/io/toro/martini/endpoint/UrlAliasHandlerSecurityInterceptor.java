/*
 * Runs Spring Security checks in the MVC interceptor chain for UrlAliasHandler handlers before
 * they run; other handlers pass through unchecked. preHandle asks the superclass to authorize the
 * handler using attributes from the metadata source and keeps the returned token in a ThreadLocal.
 * afterCompletion uses that token to finish the invocation and clears it.
 */
package io.toro.martini.endpoint;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public final class UrlAliasHandlerSecurityInterceptor
    extends AbstractSecurityInterceptor
    implements HandlerInterceptor {

    /**
     * This only works when preHandle and afterCompletion for a request run on the same thread;
     * afterCompletion removes the token.
     */
    private static final ThreadLocal<InterceptorStatusToken> TOKEN = new ThreadLocal<>();

    private final UrlAliasHandlerSecurityMetadataSource securityMetadataSource;

    public UrlAliasHandlerSecurityInterceptor(
        final UrlAliasHandlerSecurityMetadataSource securityMetadataSource) {

        this.securityMetadataSource = Objects
            .requireNonNull(securityMetadataSource, "null source");
    }

    @Override
    public Class<?> getSecureObjectClass() {
        return UrlAliasHandler.class;
    }

    @Override
    public SecurityMetadataSource obtainSecurityMetadataSource() {
        return securityMetadataSource;
    }

    @Override
    public boolean preHandle(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final Object handler) {

        if (handler instanceof UrlAliasHandler) {
            // beforeInvocation throws when access is denied, so returning true below only means
            // access was granted. It returns null for a public handler, such as one with an
            // unsecured endpoint.
            final InterceptorStatusToken token = super.beforeInvocation(handler);
            TOKEN.set(token);
        }

        return true;
    }

    @Override
    public void postHandle(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final Object handler,
        final ModelAndView modelAndView) {

        // nothing to do here, as implementing this method is required, however
        // we already performed security checks on a pre-handle event.
    }

    @Override
    public void afterCompletion(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final Object handler,
        final Exception ex) throws Exception {

        final InterceptorStatusToken token = TOKEN.get();
        // Null when the handler was not a UrlAliasHandler or beforeInvocation returned null; there
        // is nothing to finish then.
        if (token == null) {
            return;
        }

        // Restores the security context that was in place before the invocation in case
        // beforeInvocation replaced it.
        super.finallyInvocation(token);
        if (ex == null) {
            // The after-invocation step runs only when the handler finished without an exception,
            // and it is given no returned object.
            super.afterInvocation(token, null);
        }

        TOKEN.remove();
    }
}
