/*
 * Wraps another context and forwards get, put and asMap to it unchanged, so a subclass can
 * override single methods while the rest still reach the wrapped context.
 */
package io.toro.martini.endpoint;

import java.util.Map;

/**
 * Hands every call to the context given to its constructor.
 */
public class DelegatingContext implements Context {

    private final Context delegate;

    public DelegatingContext(Context delegate) {
        this.delegate = delegate;
    }

    @Override
    public <V> V get(String key) {
        return delegate.get(key);
    }

    @Override
    public void put(String key, Object value) {
        delegate.put(key, value);
    }

    @Override
    public Map<String, Object> asMap() {
        return delegate.asMap();
    }
}
