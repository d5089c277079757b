package com.soldara.raven.cache.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.soldara.raven.cache.CacheRegistry;
import com.soldara.raven.cache.RavenCacheFactory;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RavenCacheFactoryImpl implements RavenCacheFactory {

    private final CacheManager cacheManager;
    private final CacheRegistry cacheRegistry;

    public RavenCacheFactoryImpl(CacheManager cacheManager, CacheRegistry cacheRegistry) {
        this.cacheManager = cacheManager;
        this.cacheRegistry = cacheRegistry;
    }

    @Override
    public <K, V> Cache<K, V> createCache(CacheLoader<K, V> loader, Set<? extends Serializable> eventIds, String name,
                                          CacheSettings settings) {
        // The cache is registered under every event id, so any one of those events empties it.
        Cache<K, V> cache = cacheManager.getCache(name, loader, settings);
        cacheRegistry.register(eventIds, cache);
        return cache;
    }

    @Override
    public <K, V> Cache<K, V> createCache(CacheLoader<K, V> loader, Set<? extends Serializable> eventIds, String name,
                                          int ttlSeconds) {
        // The cache is local to this node. Entries expire ttlSeconds after they are written, so
        // 300 gives each entry five minutes. It is flushable, so a host-wide cache flush also
        // empties it.
        CacheSettings settings = new CacheSettingsBuilder()
                .local()
                .expireAfterWrite(ttlSeconds, TimeUnit.SECONDS)
                .flushable()
                .build();
        return createCache(loader, eventIds, name, settings);
    }
}
