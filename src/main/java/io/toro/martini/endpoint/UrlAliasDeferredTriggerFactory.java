/*
 * Builds a UrlAliasDeferredTrigger for each URL alias endpoint and registers it with the registry
 * at once, so the route is live when create returns. The trigger's stop callback unregisters the
 * same endpoint from the same registry.
 */
package io.toro.martini.endpoint;

import java.util.Objects;

final class UrlAliasDeferredTriggerFactory
    extends BaseDeferredTriggerFactory<UrlAliasEndpoint, Object> {

    private final UrlAliasHandlerMappingRegistry registry;

    UrlAliasDeferredTriggerFactory(UrlAliasHandlerMappingRegistry registry) {
        super(UrlAliasEndpoint.class);
        this.registry = Objects.requireNonNull(registry, "null registry");
    }

    @Override
    public DeferredTrigger<Object> create(
        final UrlAliasEndpoint endpoint, final Trigger<Object> trigger) {

        // For example, package "shop" and name "orders" give the URL_ALIAS key followed by
        // "-shop:orders".
        final String name = createName(endpoint);
        UrlAliasDeferredTrigger<Object> actual = new UrlAliasDeferredTrigger<>(name, trigger,
            mappingRemover(name, endpoint));

        UrlAliasRegistration registration = new UrlAliasRegistration(endpoint, actual);
        // Registration happens before the trigger is returned; if register throws, create throws
        // and returns no trigger.
        registry.register(registration);

        return actual;
    }

    private Runnable mappingRemover(final String name, final UrlAliasEndpoint endpoint) {
        // The registry derives its key from the endpoint's type, package and name, so this removes
        // the same mapping that register created for it.
        return () -> registry.unregister(endpoint);
    }

    @Override
    public Endpoint.Type getTriggerType() {
        return Endpoint.Type.URL_ALIAS;
    }

    private String createName(Endpoint endpoint) {
        String name = endpoint.name();
        if (endpoint.packageName() != null) {
            name = endpoint.packageName() + ":" + name;
        }
        return getTriggerType().getKey() + "-" + name;
    }
}
