/*
 * Tests how UrlAliasContext reads a request. URI template variables are given as the request
 * attribute a Spring MVC handler mapping sets after matching, and parameters come from the query.
 * Both are read by name through get, and asMap merges them.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.HandlerMapping;

class UrlAliasContextTest {

    private static UrlAliasContext context(MockHttpServletRequest request) {
        // Stands in for a matched pattern such as {kind}/{id}, so every context built here carries
        // kind=book and id=42.
        request.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE,
            Map.of("id", "42", "kind", "book"));
        return new UrlAliasContext(request, new MockHttpServletResponse());
    }

    @Test
    void readsUriVariablesAndParametersByName() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("q", "x");
        UrlAliasContext context = context(request);

        assertEquals("42", context.get("id"));
        assertEquals("x", context.get("q"));
    }

    @Test
    void asMapLetsParametersBeatUriVariablesAndUnwrapsSingleValues() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("id", "7");
        // tag has two values, so asMap keeps it as a String[]; single values such as id=7 come
        // back as plain strings.
        request.addParameter("tag", "a", "b");
        Map<String, Object> map = context(request).asMap();

        assertEquals("7", map.get("id"));
        assertEquals("book", map.get("kind"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) map.get("tag"));
        // Three keys: id from both sources counts once, then kind and tag.
        assertEquals(3, map.size());
    }

    @Test
    void storedValueWinsInGet() {
        UrlAliasContext context = context(new MockHttpServletRequest());
        context.put("id", "stored");

        assertEquals("stored", context.get("id"));
        // put changes what get returns but not asMap, which holds only the request's values.
        assertEquals("42", context.asMap().get("id"));
    }
}
