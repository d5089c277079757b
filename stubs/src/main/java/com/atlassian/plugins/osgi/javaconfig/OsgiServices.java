// Stand-in for the Atlassian OSGi java config API (com.atlassian.plugins.osgi.javaconfig).
package com.atlassian.plugins.osgi.javaconfig;

import com.atlassian.jira.component.ComponentAccessor;

public final class OsgiServices {

    private OsgiServices() {
    }

    /** Gives the host's service of the given type. */
    public static <T> T importOsgiService(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }
}
