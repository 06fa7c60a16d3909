/*
 * A single-method action that turns a context into a result, so a lambda can serve as one.
 */
package io.toro.martini.endpoint;

/**
 * Runs a service with the given context and returns its result.
 */
@FunctionalInterface
public interface Trigger<T> {

    T fire(Context context);
}
