/*
 * Tests which security attributes the metadata source gives a url alias handler: none when the
 * endpoint is unsecured, the constructor's default when it is secured with no users or groups, and
 * otherwise user names then group names, each with its prefix.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.web.method.HandlerMethod;

class UrlAliasHandlerSecurityMetadataSourceTest {

    /**
     * JUnit makes a new instance for each test method, so the prefixes set in one test don't carry
     * over to the others.
     */
    private final UrlAliasHandlerSecurityMetadataSource source =
        new UrlAliasHandlerSecurityMetadataSource(new SecurityConfig("IS_AUTHENTICATED_FULLY"));

    private List<String> attributes(boolean secured, List<String> users, List<String> groups) {
        // Null users and groups become empty lists in the record's constructor.
        UrlAliasEndpoint endpoint = new UrlAliasEndpoint("e", null, "e", null, secured, users, groups, "svc");
        UrlAlias urlAlias = new UrlAlias(new UrlAliasDeferredTrigger<>("t", context -> null, () -> { }));
        // The handler pairs the UrlAlias invoke method with the endpoint; the tests vary only the
        // endpoint's secured, users and groups.
        UrlAliasHandler handler = new UrlAliasHandler(
            new HandlerMethod(urlAlias, UrlAlias.INVOKE_METHOD), endpoint);
        Collection<ConfigAttribute> attributes = source.getAttributes(handler);
        return attributes.stream().map(ConfigAttribute::getAttribute).toList();
    }

    @Test
    void unsecuredGivesNoAttributes() {
        // Users and groups are ignored when secured is false.
        assertTrue(attributes(false, List.of("ada"), List.of("admin")).isEmpty());
    }

    @Test
    void securedWithNoUsersOrGroupsGivesDefault() {
        assertEquals(List.of("IS_AUTHENTICATED_FULLY"), attributes(true, null, null));
    }

    @Test
    void usersThenGroupsWithTheirPrefixes() {
        source.setUserConfigPrefix("USER_");
        source.setGroupConfigPrefix("ROLE_");

        // Users come first, then groups, e.g. ada and bob then admin.
        assertEquals(List.of("USER_ada", "USER_bob", "ROLE_admin"),
            attributes(true, List.of("ada", "bob"), List.of("admin")));
    }
}
