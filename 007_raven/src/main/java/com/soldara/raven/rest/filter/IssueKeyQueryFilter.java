/*
 * Blocks a request when the "keys" query parameter lists an issue the current user may not access
 * for the request's HTTP method. The parameter is split on ';', each part is looked up, unknown
 * keys are dropped, and the remaining issues go to PermissionChecks together.
 */
package com.soldara.raven.rest.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class IssueKeyQueryFilter implements ContainerRequestFilter, ResourceFilter{

    private final IssueManager issueManager;

    public IssueKeyQueryFilter() {
        issueManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class);
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        List<Issue> issues = issuesFromQuery(request);
        // A missing "keys" parameter, or one whose keys name no issues, yields an empty list and
        // no check.
        if (!issues.isEmpty()) {
            PermissionChecks.checkIssuesPermission(request.getMethod(), issues);
        }
        return request;
    }
    
    private List<Issue> issuesFromQuery(ContainerRequest request) {
        // "keys" holds issue keys separated by ';'
        return Optional.ofNullable(request.getQueryParameters().getFirst("keys"))
                .map(keys -> Arrays.asList(keys.split(";")))
                .orElseGet(Collections::emptyList).stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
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
