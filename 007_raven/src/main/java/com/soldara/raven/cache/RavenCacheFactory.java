package com.soldara.raven.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import com.soldara.raven.RavenComponent;

import java.io.Serializable;
import java.util.Set;

/**
 * Creates host caches that load their values on demand and are emptied when one of the given
 * events happens.
 */
@RavenComponent
public interface RavenCacheFactory {

    <K, V> Cache<K, V> createCache(CacheLoader<K, V> loader, Set<? extends Serializable> eventIds, String name,
                                   CacheSettings settings);

    /**
     * A local cache whose entries expire the given number of seconds after loading.
     */
    <K, V> Cache<K, V> createCache(CacheLoader<K, V> loader, Set<? extends Serializable> eventIds, String name,
                                   int ttlSeconds);
}
