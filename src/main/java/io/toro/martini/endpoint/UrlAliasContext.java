/*
 * Provides a Context that stores the servlet request and response under reserved keys and falls
 * back to request data for any other lookup. get checks the context's own entries first, then the
 * URI template variables and request parameters. asMap builds a new map each call from those
 * request variables only.
 */
package io.toro.martini.endpoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerMapping;

final class UrlAliasContext extends DelegatingContext {

    /**
     * These reserved names win over any template variable or parameter with the same name, because
     * stored entries are checked first in get.
     */
    private static final String KEY_REQUEST = "$__request";
    private static final String KEY_RESPONSE = "$__response";

    UrlAliasContext(HttpServletRequest request, HttpServletResponse response) {
        // Wraps a fresh context from Context.create and stores the request and response in it
        // right away.
        super(Context.create());
        put(KEY_REQUEST, request);
        put(KEY_RESPONSE, response);
    }

    HttpServletRequest getRequest() {
        return get(KEY_REQUEST);
    }

    HttpServletResponse getResponse() {
        return get(KEY_RESPONSE);
    }

    @Override
    public <V> V get(String key) {
        // Stored values win; a stored null falls through to the request variables.
        Object o = super.get(key);
        if (o != null) {
            //noinspection unchecked
            return (V) o;
        }
        //noinspection unchecked
        return (V) getRequestVariables().get(key);
    }

    @Override
    public Map<String, Object> asMap() {
        // Returns a new copy each time. Entries put directly into the context, including the
        // request and response, are not part of it.
        return new HashMap<>(getRequestVariables());
    }

    private Map<String, Object> getRequestVariables() {
        HttpServletRequest request = get(KEY_REQUEST);
        if (request == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> variables = new HashMap<>();

        // Template variables go in first and parameters are added after them, so a parameter with
        // the same name overwrites them: template id=42 with ?id=7 gives id "7".
        Object templateVariables = request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        if (templateVariables != null) {
            //noinspection unchecked
            variables.putAll((Map<String, String>) templateVariables);
        }

        Map<String, String[]> parameters = request.getParameterMap();
        if (parameters != null && !parameters.isEmpty()) {
            parameters.forEach((key, value) -> {
                // A single value is unwrapped: ?tag=a gives "a", while ?tag=a&tag=b keeps the
                // String array {"a","b"}.
                if (value.length == 1) {
                    // take the first item
                    variables.put(key, value[0]);
                } else {
                    // multiple items, keep them
                    variables.put(key, value);
                }
            });
        }

        return variables;
    }
}
