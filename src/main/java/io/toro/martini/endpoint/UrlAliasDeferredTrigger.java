/*
 * Wraps a trigger so that it fires only with a UrlAliasContext and passes that context to the
 * delegate. The name and stop callback are handed to StoppableTrigger.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

final class UrlAliasDeferredTrigger<T> extends StoppableTrigger<T> {

    private final Trigger<T> delegate;

    UrlAliasDeferredTrigger(String name, Trigger<T> delegate, Runnable stopCallback) {
        super(name, stopCallback);
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public T fire(Context context) {
        // Any other context type, including null, throws IllegalArgumentException before the
        // delegate is reached.
        if (!(context instanceof UrlAliasContext)) {
            throw new IllegalArgumentException("Expecting " + UrlAliasContext.class
                + ", got: " + context);
        }
        return delegate.fire(context);
    }
}
