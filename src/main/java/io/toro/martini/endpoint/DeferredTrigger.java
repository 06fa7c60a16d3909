/*
 * Adds stop to Trigger, for triggers that stay published until stopped.
 */
package io.toro.martini.endpoint;

/**
 * A trigger that stays published until it is stopped.
 */
public interface DeferredTrigger<T> extends Trigger<T> {

    void stop();
}
