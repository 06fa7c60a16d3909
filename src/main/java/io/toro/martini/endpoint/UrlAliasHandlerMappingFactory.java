package io.toro.martini.endpoint;

import io.toro.martini.invocation.ServiceGroup;

/**
 * Creates {@link UrlAliasHandlerMapping}.
 */
public interface UrlAliasHandlerMappingFactory {

    /**
     * @return true if this factory supports the given type of service
     */
    boolean supported(ServiceGroup.Type type);

    /**
     * @return a fully prepared handler mapping, not yet attached to the context.
     */
    UrlAliasHandlerMapping create();
}
