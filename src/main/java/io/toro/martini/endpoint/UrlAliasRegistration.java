/*
 * Holds one URL alias endpoint and its trigger; both must be non-null. Instances pass from the
 * trigger factory through the registry to the handler mapping. Equality and hashing use both
 * fields.
 */
package io.toro.martini.endpoint;

import java.util.Objects;

public final class UrlAliasRegistration {

    final UrlAliasEndpoint endpoint;
    /**
     * UrlAlias fires this trigger for each matched request.
     */
    final UrlAliasDeferredTrigger<?> trigger;

    UrlAliasRegistration(
        final UrlAliasEndpoint endpoint, final UrlAliasDeferredTrigger<?> trigger) {

        this.endpoint = Objects.requireNonNull(endpoint, "null endpoint");
        this.trigger = Objects.requireNonNull(trigger, "null trigger");
    }

    public UrlAliasEndpoint getEndpoint() {
        return endpoint;
    }

    public UrlAliasDeferredTrigger<?> getTrigger() {
        return trigger;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UrlAliasRegistration that = (UrlAliasRegistration) o;
        // Two registrations are equal only when both their endpoints and their triggers are equal
        // by their own equals methods.
        return Objects.equals(endpoint, that.endpoint) &&
            Objects.equals(trigger, that.trigger);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint, trigger);
    }

    @Override
    public String toString() {
        return "UrlAliasRegistration{" +
            "endpoint=" + endpoint +
            ", trigger=" + trigger +
            '}';
    }
}
