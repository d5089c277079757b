package com.soldara.raven.cache.impl;

import com.atlassian.cache.Cache;
import com.soldara.raven.cache.CacheRegistry;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheRegistryImpl implements CacheRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(CacheRegistryImpl.class);

    /**
     * Maps each event id to its caches. A concurrent map and copy-on-write sets let register and
     * invalidate run on different threads without locking.
     */
    private final Map<Serializable, Set<Cache<?, ?>>> cachesByEvent = new ConcurrentHashMap<>();

    @Override
    public void register(Set<? extends Serializable> eventIds, Cache<?, ?> cache) {
        for (Serializable eventId : eventIds) {
            // Held in a set, so registering the same cache twice for one event empties it only
            // once.
            cachesByEvent.computeIfAbsent(eventId, id -> new CopyOnWriteArraySet<>()).add(cache);
        }
    }

    @Override
    public void invalidate(Serializable eventId) {
        // An event with no registered caches is a no-op.
        Set<Cache<?, ?>> caches = cachesByEvent.getOrDefault(eventId, Collections.emptySet());
        LOG.debug("Invalidating {} caches for event {}", caches.size(), eventId);
        caches.forEach(Cache::removeAll);
    }
}
