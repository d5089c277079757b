// Stand-in for the Atlassian SAL: the dark features of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A dark feature is enabled for all users when it was enabled through this manager or the system property
 * {@code atlassian.darkfeature.<key>} is {@code true}, as on the host.
 */
public class InMemoryDarkFeatureManager implements DarkFeatureManager {

    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    public void enableFeatureForAllUsers(String featureKey) {
        enabled.add(featureKey);
    }

    public void disableFeatureForAllUsers(String featureKey) {
        enabled.remove(featureKey);
    }

    @Override
    public boolean isFeatureEnabledForAllUsers(String featureKey) {
        return enabled.contains(featureKey) || Boolean.getBoolean("atlassian.darkfeature." + featureKey);
    }
}
