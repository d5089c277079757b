/*
 * Blocks a request when any path segment names an issue that the current user may not access for
 * the request's HTTP method. Each request compiles a pattern from the configured project key
 * pattern and keeps every segment shaped like an issue key. It looks up each matching key and
 * drops keys that name no issue. Then it passes the remaining issues together to PermissionChecks,
 * which throws a 403 ResponseException2 on failure.
 */
package com.soldara.raven.rest.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.PathSegment;

/**
 * Finds every path segment that looks like an issue key and checks the
 * current user's permissions on the matching issues.
 */
public class IssueKeyPathFilter implements ContainerRequestFilter, ResourceFilter {

    /**
     * Both components are resolved once in the constructor and reused for every request.
     */
    private final IssueManager issueManager;
    private final ApplicationProperties applicationProperties;

    public IssueKeyPathFilter() {
        this.issueManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class);
        this.applicationProperties = ComponentAccessor.getApplicationProperties();
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        List<Issue> issue = findIssues(request);
        // When no segment names an existing issue, the request goes on with no check.
        if (!issue.isEmpty()) {
            PermissionChecks.checkIssuesPermission(request.getMethod(), issue);
        }
        return request;
    }

    private List<Issue> findIssues(ContainerRequest request) {
        // Keys for which getIssueObject returns null, such as a key from a deleted issue, are
        // dropped by the nonNull filter.
        return matchingKeys(request.getPathSegments()).stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<String> matchingKeys(List<PathSegment> paths) {
        // any segment that looks like a jira issue key is checked, using the configured project key regex pattern
        String prefix = "^" + applicationProperties.getDefaultBackedString("jira.projectkey.pattern");
        // The setting is read on each request, so the pattern follows the current configuration.
        // If the configured pattern were ([A-Z][A-Z]+), the result would be
        // ^([A-Z][A-Z]+)-([0-9]+$), which matches "ABC-12" but not "ABC-12x" or "ABC".
        Pattern pattern = Pattern.compile(prefix + "-([0-9]+$)");

        return paths.stream()
                .map(PathSegment::getPath)
                .filter(path -> matches(path, pattern))
                .collect(Collectors.toList());
    }

    private boolean matches(String input, Pattern pattern) {
        // find() is used, but the ^ and trailing $ in the pattern make the whole segment match.
        return pattern.matcher(input).find();
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return null;
    }

}
