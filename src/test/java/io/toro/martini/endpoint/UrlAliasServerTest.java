/*
 * Integration tests that start the UrlAliasServer configuration in a mock servlet context and send
 * requests through MockMvc and the real security filter chain. Each test publishes endpoints
 * through the shared trigger factory and checks responses: JSON bodies, 204 for null results, 404
 * for methods an alias does not accept and for stopped aliases, and 401 or 403 from security. The
 * context is shared by all tests, so published aliases persist between them, and each test uses
 * alias names of its own. The mappingFactory and trailing-slash tests register on mappings of
 * their own, outside the registry.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.toro.martini.invocation.ServiceGroup;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Publishing, unpublishing and security, through the server's configuration and its security
 * filter chain, with the shipped conf/users.properties: ada (group staff), bob (group guest).
 */
class UrlAliasServerTest {

    /**
     * Returns the context's merged variables, never null, so responses carry a JSON map.
     */
    private static final Trigger<Object> ECHO = Context::asMap;

    private static AnnotationConfigWebApplicationContext context;
    private static MockMvc mvc;
    private static UrlAliasDeferredTriggerFactory triggers;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigWebApplicationContext();
        context.register(UrlAliasServer.class);
        // A web context needs a servlet context before refresh; refresh also reads
        // conf/users.properties relative to the working directory.
        context.setServletContext(new MockServletContext());
        context.refresh();
        // addFilters puts the security chain in front, as DelegatingFilterProxy does in main; the
        // 401 and 403 answers below come from it.
        mvc = MockMvcBuilders.webAppContextSetup(context)
            .addFilters(context.getBean(FilterChainProxy.class)).build();
        triggers = context.getBean(UrlAliasDeferredTriggerFactory.class);
    }

    private static UrlAliasEndpoint endpoint(String name, String alias, HttpMethod... methods) {
        // Unsecured, with the name doubling as the service; passing no methods means any method is
        // accepted.
        return new UrlAliasEndpoint(name, null, alias, List.of(methods), false, null, null, name);
    }

    private static UrlAliasEndpoint secured(String name, List<String> users, List<String> groups) {
        // The alias path is the name itself, e.g. staffOnly at /api/staffOnly; null methods accept
        // any method.
        return new UrlAliasEndpoint(name, null, name, null, true, users, groups, name);
    }

    private static HttpHeaders basic(String user, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(user, password);
        return headers;
    }

    @Test
    void publish() throws Exception {
        // name comes from the path and greeting from the query string, so the trigger gets ada and
        // hi.
        triggers.create(endpoint("greet", "greet/{name}"),
            c -> Map.of("text", c.get("greeting") + " " + c.get("name")));
        triggers.create(endpoint("empty", "empty"), c -> null);

        // A Map result is written as a JSON object.
        mvc.perform(get("/api/greet/ada").param("greeting", "hi"))
            .andExpect(status().isOk())
            .andExpect(content().contentType(MediaType.APPLICATION_JSON))
            .andExpect(content().bytes("{\"text\":\"hi ada\"}".getBytes()));
        // A null result gives 204 No Content.
        mvc.perform(get("/api/empty")).andExpect(status().isNoContent());
    }

    @Test
    void methods() throws Exception {
        triggers.create(endpoint("getOnly", "get-only", HttpMethod.GET), ECHO);
        triggers.create(endpoint("anyMethod", "any-method"), c -> "done");

        mvc.perform(get("/api/get-only")).andExpect(status().isOk());
        // A method outside the endpoint's list finds no handler, so the answer is 404 rather than
        // 405.
        mvc.perform(post("/api/get-only")).andExpect(status().isNotFound());
        mvc.perform(request(HttpMethod.DELETE, "/api/any-method")).andExpect(status().isOk());
    }

    @Test
    void unpublish() throws Exception {
        UrlAliasEndpoint endpoint = endpoint("gone", "gone");
        DeferredTrigger<Object> trigger = triggers.create(endpoint, c -> "here");
        mvc.perform(get("/api/gone")).andExpect(status().isOk());

        // stop takes the alias down at once.
        trigger.stop();
        mvc.perform(get("/api/gone")).andExpect(status().isNotFound());

        // Creating again for the same endpoint publishes it anew after a stop.
        triggers.create(endpoint, c -> "back");
        mvc.perform(get("/api/gone")).andExpect(status().isOk());
    }

    @Test
    void security() throws Exception {
        triggers.create(endpoint("open", "open"), c -> "open");
        triggers.create(secured("staffOnly", List.of(), List.of("staff")), c -> "staff");
        triggers.create(secured("adaOnly", List.of("ada"), List.of()), c -> "ada");
        triggers.create(secured("signedIn", List.of(), List.of()), c -> "signed in");

        mvc.perform(get("/api/open")).andExpect(status().isOk());
        // No credentials on a secured alias: 401 with a Basic challenge.
        mvc.perform(get("/api/staffOnly")).andExpect(status().isUnauthorized());
        // A wrong password is refused by BasicAuthenticationFilter before any alias runs.
        mvc.perform(get("/api/staffOnly").headers(basic("ada", "wrong")))
            .andExpect(status().isUnauthorized());
        mvc.perform(get("/api/staffOnly").headers(basic("ada", "ada-secret"))).andExpect(status().isOk());
        // bob signs in but is not in staff, so he is denied with 403 rather than 401.
        mvc.perform(get("/api/staffOnly").headers(basic("bob", "bob-secret")))
            .andExpect(status().isForbidden());
        mvc.perform(get("/api/adaOnly").headers(basic("ada", "ada-secret"))).andExpect(status().isOk());
        mvc.perform(get("/api/adaOnly").headers(basic("bob", "bob-secret")))
            .andExpect(status().isForbidden());
        // signedIn needs only a sign-in: 401 without one, and any valid user, even bob, gets
        // through.
        mvc.perform(get("/api/signedIn")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/signedIn").headers(basic("bob", "bob-secret"))).andExpect(status().isOk());
    }

    @Test
    void mappingFactory() throws Exception {
        UrlAliasHandlerMappingFactory factory = context.getBean(UrlAliasHandlerMappingFactory.class);
        // Every ServiceGroup kind must be supported.
        assertTrue(Arrays.stream(ServiceGroup.Type.values()).allMatch(factory::supported));

        // A factory-made mapping answers requests directly, without going through the registry.
        UrlAliasHandlerMapping mapping = factory.create();
        UrlAliasEndpoint endpoint = endpoint("made", "made");
        mapping.registerEndpoint(new UrlAliasRegistration(endpoint,
            new UrlAliasDeferredTrigger<>("made", ECHO, () -> { })));
        HandlerExecutionChain chain = mapping.getHandler(new MockHttpServletRequest("GET", "/api/made"));
        assertNotNull(chain);
        assertTrue(chain.getInterceptorList()
            .contains(context.getBean(UrlAliasHandlerSecurityInterceptor.class)));

        // Registered again under the same name: the same alias, then a changed one, replaces it.
        UrlAliasEndpoint moved = endpoint("made", "moved");
        for (UrlAliasEndpoint again : List.of(endpoint, moved)) {
            mapping.registerEndpoint(new UrlAliasRegistration(again,
                new UrlAliasDeferredTrigger<>("made", ECHO, () -> { })));
        }
        // The last registration under the name made is the only one: its old path no longer
        // matches.
        assertNull(mapping.getHandler(new MockHttpServletRequest("GET", "/api/made")));
        assertNotNull(mapping.getHandler(new MockHttpServletRequest("GET", "/api/moved")));

        // Unregistering takes the endpoint, here the moved one, and frees its path.
        mapping.unregisterEndpoint(moved);
        assertNull(mapping.getHandler(new MockHttpServletRequest("GET", "/api/moved")));
    }

    @Test
    void registryView() {
        // A live, read-only view: it reflects later creates and stops, and clear throws.
        Map<String, HandlerMapping> handlers = context.getBean(UrlAliasHandlerMappingRegistry.class)
            .getHandlers();
        DeferredTrigger<Object> packaged = triggers.create(
            new UrlAliasEndpoint("orders", "shop", "shop/orders", null, false, null, null, "o"), ECHO);
        triggers.create(endpoint("orders", "orders"), ECHO);

        // Keys join the type name, a dash, then package:name, or just the name when the package is
        // null.
        assertTrue(handlers.containsKey("URL_ALIAS-shop:orders"));
        assertTrue(handlers.containsKey("URL_ALIAS-orders"));
        assertThrows(UnsupportedOperationException.class, handlers::clear);

        packaged.stop();
        assertFalse(handlers.containsKey("URL_ALIAS-shop:orders"));
    }

    @Test
    void trailingSlashMatchingSetBeforeInitialization() throws Exception {
        DefaultUrlAliasHandlerMapping withSlash = new DefaultUrlAliasHandlerMapping(UrlAliasServer.BASE_PATH);
        withSlash.setUseTrailingSlashMatch(true);
        // The flag is set before initializeBean, as the test name requires; initializeBean applies
        // the context's aware callbacks and init methods to a mapping the context did not create.
        context.getAutowireCapableBeanFactory().initializeBean(withSlash, null);
        UrlAliasHandlerMapping without = context.getBean(UrlAliasHandlerMappingFactory.class).create();

        for (UrlAliasHandlerMapping mapping : List.of(withSlash, without)) {
            mapping.registerEndpoint(new UrlAliasRegistration(endpoint("x", "x"),
                new UrlAliasDeferredTrigger<>("x", ECHO, () -> { })));
        }
        assertNotNull(withSlash.getHandler(new MockHttpServletRequest("GET", "/api/x/")));
        // The factory's mapping leaves trailing-slash matching off, so /api/x/ does not match.
        assertNull(without.getHandler(new MockHttpServletRequest("GET", "/api/x/")));
    }
}
