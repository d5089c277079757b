// Stand-in for the Jira host: the base URL of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.BaseUrl;

import java.net.URI;

/**
 * The base URL of the host's base URLs (the address the launcher serves); the stand-in serves no request-specific
 * URL, so the canonical base URL is the same.
 */
public class InMemoryBaseUrl implements BaseUrl {

    private final JiraBaseUrls jiraBaseUrls;

    public InMemoryBaseUrl(JiraBaseUrls jiraBaseUrls) {
        this.jiraBaseUrls = jiraBaseUrls;
    }

    @Override
    public URI getBaseUri() {
        String baseUrl = jiraBaseUrls.baseUrl();
        return baseUrl == null ? null : URI.create(baseUrl);
    }

    @Override
    public String getCanonicalBaseUrl() {
        return jiraBaseUrls.baseUrl();
    }
}
