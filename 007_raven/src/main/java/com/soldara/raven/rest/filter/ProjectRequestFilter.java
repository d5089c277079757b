/*
 * Checks the current user's permission on the project named by the "project" or "projectKey" query
 * parameter before the resource runs. The key is looked up through ProjectManager, and a found
 * project goes to PermissionChecks, which throws a 403 ResponseException2 when the HTTP method is
 * not allowed.
 */
package com.soldara.raven.rest.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.util.Optional;

public class ProjectRequestFilter implements ContainerRequestFilter, ResourceFilter {

    private final ProjectManager projectManager;


    public ProjectRequestFilter() {
        projectManager = ComponentAccessor.getOSGiComponentInstanceOfType(ProjectManager.class);
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        // No check is made when neither parameter is present or when the key names no project.
        findProject(request).ifPresent(project -> PermissionChecks.checkProjectPermission(request.getMethod(), project));
        return request;
    }

    private Optional<Project> findProject(ContainerRequest request) {
        // getProjectObjByKey returning null for an unknown key turns the Optional empty, so, for
        // example, project=NOPE passes unchecked.
        return findProjectKey(request)
                .map(projectManager::getProjectObjByKey);
    }

    // "project" takes precedence over "projectKey"
    private Optional<String> findProjectKey(ContainerRequest request) {
        // The outer ofNullable covers the case where both parameters are absent. For example, a
        // query with only projectKey=ABC yields "ABC", and a query with neither yields an empty
        // Optional.
        return Optional.ofNullable(Optional.ofNullable(request.getQueryParameters().getFirst("project"))
                .orElse(request.getQueryParameters().getFirst("projectKey")));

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
