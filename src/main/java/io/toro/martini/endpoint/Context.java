/*
 * Named values passed to a trigger when it fires, read with an unchecked generic get; create
 * returns a plain instance backed by a HashMap.
 */
package io.toro.martini.endpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values handed to a trigger when it fires.
 */
public interface Context {

    <V> V get(String key);

    void put(String key, Object value);

    Map<String, Object> asMap();

    /**
     * @return an empty context backed by a map
     */
    static Context create() {
        final Map<String, Object> values = new HashMap<>();
        return new Context() {
            // The cast is unchecked, so asking for the wrong type fails with ClassCastException
            // where the caller uses the value, not here.
            @Override
            public <V> V get(String key) {
                //noinspection unchecked
                return (V) values.get(key);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public Map<String, Object> asMap() {
                // Returns a copy: changes to the map never reach the context, and later puts never
                // show up in a map already handed out.
                return new HashMap<>(values);
            }
        };
    }
}
