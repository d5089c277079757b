// Stand-in for the Atlassian cache API (com.atlassian.cache).
package com.atlassian.cache;

/**
 * Builds the value of a cache key that is not held yet.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@FunctionalInterface
public interface CacheLoader<K, V> {

    V load(K key);
}
