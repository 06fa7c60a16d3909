/*
 * Runs no service: returns the context map, null when empty.
 */
package io.toro.martini.invocation;

import java.util.Map;

import io.toro.martini.endpoint.Context;
import io.toro.martini.endpoint.Trigger;

/**
 * Stand-in for the program that runs the service an endpoint names, which this project does not
 * have. It runs no service: it answers with the request variables it was given, or null (204 No
 * Content) when there are none.
 */
public final class ServiceStandIn implements Trigger<Object> {

    @Override
    public Object fire(Context context) {
        Map<String, Object> variables = context.asMap();
        return variables.isEmpty() ? null : variables;
    }
}
