// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.features;

/**
 * Tells which dark features are switched on.
 */
public interface DarkFeatureManager {

    boolean isFeatureEnabledForAllUsers(String featureKey);
}
