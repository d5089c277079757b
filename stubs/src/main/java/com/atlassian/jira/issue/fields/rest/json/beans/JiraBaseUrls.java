// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json.beans).
package com.atlassian.jira.issue.fields.rest.json.beans;

/**
 * The base URLs of the host.
 */
public interface JiraBaseUrls {

    String baseUrl();

    String restApi2BaseUrl();
}
