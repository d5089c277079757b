package com.soldara.raven.pendo;

import com.soldara.raven.RavenComponent;

import java.util.Map;

/**
 * Supplies, per user, the context of the in-app guidance fragment, kept in a cache.
 */
@RavenComponent
public interface XrayPendoCacheService {

    /**
     * Never null for a null key: an anonymous user gets a context built without the cache.
     */
    Map<String, Object> getPendoConfiguration(String userKey);
}
