// Stand-in for the Atlassian application links API (com.atlassian.applinks).
package com.atlassian.applinks.api;

/**
 * The identifier of a linked application.
 */
public final class ApplicationId {

    private final String id;

    public ApplicationId(String id) {
        this.id = id;
    }

    public String get() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationId && id.equals(((ApplicationId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
