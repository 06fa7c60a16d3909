/*
 * Identifies a published endpoint by its name and optional package; Type lists the kinds of
 * endpoint, each with a string key.
 */
package io.toro.martini.endpoint;

/**
 * Something that publishes a service. The name is unique within its package, which may be null.
 */
public interface Endpoint {

    String name();

    String packageName();

    enum Type {
        /**
         * The only kind; UrlAliasEndpoint.type always returns it.
         */
        URL_ALIAS("url-alias");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * Used in trigger names, e.g. "url-alias-shop:orders".
         */
        public String getKey() {
            return key;
        }
    }
}
