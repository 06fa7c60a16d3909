/*
 * Serves as the handler object whose invoke method a mapping calls for each matched request.
 * invoke builds a UrlAliasContext from the request, copies in the URI template variables, fires
 * the trigger and wraps its result in a ResponseEntity. INVOKE_METHOD is looked up once and passed
 * to the handler mapping when routes are registered.
 */
package io.toro.martini.endpoint;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.HandlerMapping;

final class UrlAlias {

    static final Method INVOKE_METHOD;

    static {
        try {
            // Finds the public invoke method by its parameter types; if it were missing, class
            // initialization would fail with AssertionError.
            INVOKE_METHOD = UrlAlias.class
                .getMethod("invoke", HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e); // should never happen
        }
    }

    private final UrlAliasDeferredTrigger trigger;

    UrlAlias(UrlAliasDeferredTrigger trigger) {
        this.trigger = Objects.requireNonNull(trigger, "null trigger");
    }

    public ResponseEntity<Object> invoke(final HttpServletRequest request,
                                         final HttpServletResponse response) {

        UrlAliasContext context = createContext(request, response);
        Object result = trigger.fire(context);
        // A null result becomes 204 No Content; any other value is sent as a 200 response body.
        if (result == null) {
            return ResponseEntity.noContent().build();
        }
        return ResponseEntity.ok(result);
    }

    private UrlAliasContext createContext(
        final HttpServletRequest request, final HttpServletResponse response) {

        UrlAliasContext context = new UrlAliasContext(request, response);

        //noinspection unchecked
        Map<String, Object> attributes = (Map<String, Object>) request
            .getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);

        if (attributes != null) {
            // Copies each template variable into the context's own entries, next to the request
            // and response.
            attributes.forEach(context::put);
        }

        return context;
    }

    @Override
    public String toString() {
        return "UrlAlias[" + trigger + "]";
    }
}
