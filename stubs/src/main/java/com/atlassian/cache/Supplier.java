// Stand-in for the Atlassian cache API (com.atlassian.cache).
package com.atlassian.cache;

/**
 * Gives a value.
 *
 * @param <V> the value type
 */
@FunctionalInterface
public interface Supplier<V> {

    V get();
}
