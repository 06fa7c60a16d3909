/*
 * Tests that UrlAliasDeferredTrigger passes a UrlAliasContext on to the trigger it wraps and
 * refuses any other Context with IllegalArgumentException.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class UrlAliasDeferredTriggerTest {

    /**
     * The wrapped trigger returns the name variable, and stop does nothing here.
     */
    private final UrlAliasDeferredTrigger<Object> trigger = new UrlAliasDeferredTrigger<>("t",
        context -> context.get("name"), () -> { });

    @Test
    void firesDelegateWithUrlAliasContext() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("name", "ada");

        assertEquals("ada", trigger.fire(new UrlAliasContext(request, new MockHttpServletResponse())));
    }

    @Test
    void refusesAnyOtherContext() {
        // Context.create gives a plain map context, not a UrlAliasContext, so the wrapped trigger
        // must not run.
        assertThrows(IllegalArgumentException.class, () -> trigger.fire(Context.create()));
    }
}
