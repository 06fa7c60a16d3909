/*
 * Spring configuration that wires url alias publishing and security, plus a main that runs it on
 * Jetty. Publishing goes through UrlAliasDeferredTriggerFactory into the registry, and the
 * urlAliasHandlerMapping bean asks the registry's mappings for a handler on each request. Sign-in
 * is HTTP Basic against the users properties file, done by the securityFilterChain filter before
 * the dispatcher runs; per-alias access is then decided by the security interceptor that the
 * registry and the mapping factory attach. In main the context is refreshed only when Jetty starts
 * the ContextLoaderListener, so beans can be read only after server.start.
 */
package io.toro.martini.endpoint;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.martini.invocation.ServiceStandIn;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.savedrequest.NullRequestCache;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Joins the url alias classes into a server: aliases are served below /api, signed in with HTTP
 * Basic against the users file. main starts it on Jetty and publishes the endpoints file.
 */
@Configuration
@EnableWebMvc
public class UrlAliasServer {

    /**
     * Shared by the registry, the mapping factory and the Basic realm; the tests reach alias
     * greet/{name} at /api/greet/ada.
     */
    static final String BASE_PATH = "api";

    @Bean
    SimpleUrlAliasHandlerMappingRegistry urlAliasHandlerMappingRegistry(
        UrlAliasHandlerSecurityInterceptor securityInterceptor) {

        SimpleUrlAliasHandlerMappingRegistry registry = new SimpleUrlAliasHandlerMappingRegistry(BASE_PATH);
        // The same interceptor bean also goes to the mapping factory below; the mappingFactory
        // test checks that a factory-made mapping's chain contains it.
        registry.setHandlerInterceptors(new HandlerInterceptor[] {securityInterceptor});
        return registry;
    }

    @Bean
    UrlAliasDeferredTriggerFactory urlAliasDeferredTriggerFactory(UrlAliasHandlerMappingRegistry registry) {
        // Publishing goes into the registry; the registryView test expects entries keyed like
        // URL_ALIAS-shop:orders that disappear on stop.
        return new UrlAliasDeferredTriggerFactory(registry);
    }

    @Bean
    DefaultUrlAliasHandlerMappingFactory urlAliasHandlerMappingFactory(
        UrlAliasHandlerSecurityInterceptor securityInterceptor) {

        DefaultUrlAliasHandlerMappingFactory factory = new DefaultUrlAliasHandlerMappingFactory(BASE_PATH);
        factory.setInterceptors(securityInterceptor);
        return factory;
    }

    /**
     * Hands each request to the registry's mappings in turn; the first handler found wins.
     */
    @Bean
    HandlerMapping urlAliasHandlerMapping(UrlAliasHandlerMappingRegistry registry) {
        // getHandlers is read on every request, so aliases published or stopped later take effect
        // at once; with two matching mappings, the one the map yields first wins.
        return request -> {
            for (HandlerMapping mapping : registry.getHandlers().values()) {
                HandlerExecutionChain chain = mapping.getHandler(request);
                if (chain != null) {
                    return chain;
                }
            }
            // No match returns null, so the DispatcherServlet answers 404; the tests expect this
            // for a stopped alias and for a method the alias does not accept.
            return null;
        };
    }

    @Bean
    AuthenticationManager authenticationManager(
        @Value("${users:conf/users.properties}") String usersFile) throws IOException {

        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        // InMemoryUserDetailsManager reads each property as username=password,authorities; a
        // missing file makes loadProperties throw IOException, and the context fails to start.
        provider.setUserDetailsService(new InMemoryUserDetailsManager(
            PropertiesLoaderUtils.loadProperties(new FileSystemResource(usersFile))));
        return new ProviderManager(provider);
    }

    /**
     * Groups are checked as ROLE_ authorities and users as USER_ authorities; a secured alias
     * with neither lets in any signed-in user.
     */
    @Bean
    UrlAliasHandlerSecurityInterceptor urlAliasHandlerSecurityInterceptor(
        AuthenticationManager authenticationManager) {

        // IS_AUTHENTICATED_FULLY is granted by AuthenticatedVoter to any caller signed in on this
        // request, so a secured alias with no users or groups admits every valid user.
        UrlAliasHandlerSecurityMetadataSource source = new UrlAliasHandlerSecurityMetadataSource(
            new SecurityConfig(AuthenticatedVoter.IS_AUTHENTICATED_FULLY));
        source.setGroupConfigPrefix("ROLE_");
        source.setUserConfigPrefix("USER_");
        // A plain RoleVoter checks ROLE_ attributes; this one checks USER_ attributes, so USER_ada
        // passes only for a caller whose authorities contain exactly USER_ada.
        RoleVoter userVoter = new RoleVoter();
        userVoter.setRolePrefix("USER_");

        UrlAliasHandlerSecurityInterceptor interceptor = new UrlAliasHandlerSecurityInterceptor(source);
        interceptor.setAuthenticationManager(authenticationManager);
        // AffirmativeBased grants when any voter grants, and each voter abstains on attributes it
        // doesn't support. Example: bob on staffOnly gets ROLE_staff, the default RoleVoter votes
        // against, the other two abstain, so access is denied and the caller gets 403. An alias
        // listing both users and groups admits a caller who matches either.
        interceptor.setAccessDecisionManager(new AffirmativeBased(
            List.of(new AuthenticatedVoter(), new RoleVoter(), userVoter)));
        return interceptor;
    }

    @Bean
    FilterChainProxy securityFilterChain(AuthenticationManager authenticationManager) {
        BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
        entryPoint.setRealmName(BASE_PATH);
        // Matches every request. BasicAuthenticationFilter signs in callers that send credentials
        // and answers 401 through the entry point when they fail; callers without credentials pass
        // on unauthenticated. ExceptionTranslationFilter turns the interceptor's refusals into 401
        // with a Basic challenge when no one is signed in, and 403 when someone is.
        // NullRequestCache keeps denied requests from being saved for replay.
        return new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
            new BasicAuthenticationFilter(authenticationManager, entryPoint),
            new ExceptionTranslationFilter(entryPoint, new NullRequestCache())));
    }

    /**
     * Arguments: the endpoints file (default conf/endpoints.json) and the users file (default
     * conf/users.properties). The port comes from the system property "port" (default 8080).
     */
    public static void main(String[] args) throws Exception {
        // Must be set before the context reads ${users:...}; system properties are part of the
        // context's environment.
        if (args.length > 1) {
            System.setProperty("users", args[1]);
        }
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(UrlAliasServer.class);

        ServletContextHandler handler = new ServletContextHandler();
        handler.addEventListener(new ContextLoaderListener(context));
        // The dispatcher serves every path.
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
        // DelegatingFilterProxy finds the bean by this name in the context ContextLoaderListener
        // registers, so the securityFilterChain method name must match; only REQUEST dispatches
        // pass through security.
        handler.addFilter(new FilterHolder(new DelegatingFilterProxy("securityFilterChain")), "/*",
            EnumSet.of(DispatcherType.REQUEST));
        // Integer.getInteger reads e.g. -Dport=9090, and falls back to 8080 when the property is
        // missing or not a number.
        Server server = new Server(Integer.getInteger("port", 8080));
        server.setHandler(handler);
        server.start();

        UrlAliasDeferredTriggerFactory triggers = context.getBean(UrlAliasDeferredTriggerFactory.class);
        File endpoints = new File(args.length > 0 ? args[0] : "conf/endpoints.json");
        // Jackson fills the record's components from the JSON array by name; omitted collections
        // arrive as null and become empty lists, an omitted secured is false. Each endpoint gets a
        // ServiceStandIn trigger, and the returned triggers are not kept, so aliases stay
        // published until the process ends.
        for (UrlAliasEndpoint endpoint : new ObjectMapper().readValue(endpoints, UrlAliasEndpoint[].class)) {
            triggers.create(endpoint, new ServiceStandIn());
        }
        // Blocks the main thread until Jetty stops.
        server.join();
    }
}
