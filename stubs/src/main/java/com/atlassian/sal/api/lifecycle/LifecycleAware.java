// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.lifecycle;

/**
 * A component told when the host has started and when it stops.
 */
public interface LifecycleAware {

    void onStart();

    void onStop();
}
