// Stand-in for the Atlassian application API (com.atlassian.application).
package com.atlassian.application.api;

/**
 * The key of an application of the host, e.g. "jira-software".
 */
public final class ApplicationKey {

    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    public static ApplicationKey valueOf(String key) {
        return new ApplicationKey(key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationKey && key.equals(((ApplicationKey) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
