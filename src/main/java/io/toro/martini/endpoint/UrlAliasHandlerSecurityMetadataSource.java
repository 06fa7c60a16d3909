/*
 * Turns a UrlAliasHandler's endpoint into the config attributes Spring Security checks. An
 * unsecured endpoint gets none. A secured endpoint with no users or groups gets the default
 * attribute. Otherwise each user and each group becomes an attribute, with a configurable prefix
 * in front of its name.
 */
package io.toro.martini.endpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.SecurityMetadataSource;

public final class UrlAliasHandlerSecurityMetadataSource implements SecurityMetadataSource {

    private final ConfigAttribute defaultConfigAttribute;
    /**
     * Both prefixes default to empty, so names are used as they are; with user prefix "USER_",
     * user "svc" becomes "USER_svc".
     */
    private String userConfigPrefix = "";
    private String groupConfigPrefix = "";

    public UrlAliasHandlerSecurityMetadataSource(final ConfigAttribute defaultConfigAttribute) {
        this.defaultConfigAttribute = Objects
            .requireNonNull(defaultConfigAttribute, "null defaultConfigAttribute");
    }

    public void setUserConfigPrefix(String userConfigPrefix) {
        this.userConfigPrefix = userConfigPrefix;
    }

    public void setGroupConfigPrefix(String groupConfigPrefix) {
        this.groupConfigPrefix = groupConfigPrefix;
    }

    @Override
    public Collection<ConfigAttribute> getAttributes(Object object)
        throws IllegalArgumentException {

        // Any object that is not a UrlAliasHandler causes a ClassCastException here; supports
        // limits the source to that class.
        final UrlAliasHandler handler = (UrlAliasHandler) object;
        final UrlAliasEndpoint endpoint = handler.endpoint;

        // An empty collection makes Spring Security treat the invocation as public, so
        // beforeInvocation returns null.
        if (!endpoint.secured()) {
            // unsecured
            return Collections.emptySet();

        } else if (endpoint.users().isEmpty() && endpoint.groups().isEmpty()) {
            // secured but no users/groups specified, return the default config
            return Collections.singletonList(defaultConfigAttribute);
        }

        // specific list of users/groups allowed to access this resource
        List<ConfigAttribute> attributes = new ArrayList<>();
        // User attributes come before group attributes, and duplicate names are kept.
        for (String user : endpoint.users()) {
            attributes.add(new UserConfigAttribute(user));
        }

        for (String group : endpoint.groups()) {
            attributes.add(new GroupConfigAttribute(group));
        }

        return Collections.unmodifiableList(attributes);
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        // Returning null tells Spring Security there is no full list, so it skips validating
        // attributes at startup.
        return null;
    }

    @Override
    public boolean supports(final Class<?> clazz) {
        return UrlAliasHandler.class.isAssignableFrom(clazz);
    }

    /**
     * These inner classes read the prefix when they are built, and getAttributes builds new ones
     * on every call, so a changed prefix applies from the next call on.
     */
    class UserConfigAttribute extends SecurityConfig {
        UserConfigAttribute(String config) {
            super(userConfigPrefix + config);
        }
    }

    class GroupConfigAttribute extends SecurityConfig {
        GroupConfigAttribute(String config) {
            super(groupConfigPrefix + config);
        }
    }
}
