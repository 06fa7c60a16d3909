/*
 * Base trigger that holds a name, returns it from toString and runs the given callback on every
 * stop call; subclasses supply fire.
 */
package io.toro.martini.endpoint;

/**
 * A deferred trigger whose stop runs the callback given to its constructor.
 */
public abstract class StoppableTrigger<T> implements DeferredTrigger<T> {

    private final String name;
    private final Runnable stopCallback;

    protected StoppableTrigger(String name, Runnable stopCallback) {
        this.name = name;
        this.stopCallback = stopCallback;
    }

    @Override
    public void stop() {
        stopCallback.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
