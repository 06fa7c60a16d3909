/*
 * Base for factories that publish endpoints of one type: each subclass keeps the endpointType it
 * was built with and implements create, whose returned trigger stays published until its stop is
 * called.
 */
package io.toro.martini.endpoint;

/**
 * Creates the deferred triggers of one type of endpoint.
 */
public abstract class BaseDeferredTriggerFactory<E extends Endpoint, T> {

    protected final Class<E> endpointType;

    protected BaseDeferredTriggerFactory(Class<E> endpointType) {
        this.endpointType = endpointType;
    }

    /**
     * Publishes the endpoint so that it fires the trigger, until the returned trigger is stopped.
     */
    public abstract DeferredTrigger<T> create(E endpoint, Trigger<T> trigger);

    public abstract Endpoint.Type getTriggerType();
}
