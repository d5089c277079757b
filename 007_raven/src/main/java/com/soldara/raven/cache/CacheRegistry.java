package com.soldara.raven.cache;

import com.atlassian.cache.Cache;
import com.soldara.raven.RavenComponent;

import java.io.Serializable;
import java.util.Set;

/**
 * Keeps the plug-in's caches by the events that make them stale (issue event type ids, or names
 * such as "config_changed"), and empties them when such an event happens.
 */
@RavenComponent
public interface CacheRegistry {

    /**
     * The cache is emptied whenever one of the events is invalidated.
     */
    void register(Set<? extends Serializable> eventIds, Cache<?, ?> cache);

    /**
     * Empties every cache registered for the event.
     */
    void invalidate(Serializable eventId);
}
