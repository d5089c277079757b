// Stand-in for the Jira host: the base URLs of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;

/**
 * The base URL is the application property {@code jira.baseurl} (the launcher sets it to the address it serves);
 * the REST API version 2 lies under it.
 */
public class InMemoryJiraBaseUrls implements JiraBaseUrls {

    public static final String BASE_URL = "jira.baseurl";

    private final ApplicationProperties applicationProperties;

    public InMemoryJiraBaseUrls(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String baseUrl() {
        String baseUrl = applicationProperties.getDefaultBackedString(BASE_URL);
        return baseUrl == null ? null : baseUrl.replaceAll("/+$", "");
    }

    @Override
    public String restApi2BaseUrl() {
        String baseUrl = baseUrl();
        return baseUrl == null ? null : baseUrl + "/rest/api/2/";
    }
}
