/*
 * Kinds of service group; the mappingFactory test expects the factory to support every kind.
 */
package io.toro.martini.invocation;

/**
 * A group of services published together. Only its type is read here.
 */
public interface ServiceGroup {

    enum Type {
        CODE,
        FLOW
    }
}
