// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.net.URI;

/**
 * The base URL of the instance.
 */
public interface BaseUrl {
    URI getBaseUri();

    String getCanonicalBaseUrl();
}
