package com.soldara.raven.rest.filter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.core.PathSegment;

/**
 * Finds the first path segment that looks like a project key or an issue key
 * and checks the current user's permissions on the matching project and issue.
 */
public class IssueKeyRequestFilter implements ContainerRequestFilter, ResourceFilter {

    /**
     * Request filter that checks project and issue permissions for the first path segment that
     * looks like a key.
     */
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final ApplicationProperties applicationProperties;

    public IssueKeyRequestFilter() {
        this.issueManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class);
        this.projectManager = ComponentAccessor.getOSGiComponentInstanceOfType(ProjectManager.class);
        this.applicationProperties = ComponentAccessor.getApplicationProperties();
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        Optional<String> issueOrProjectKey = findIssueOrProjectKey(request);
        
        // the key is checked both as a project key and as an issue key
        if (issueOrProjectKey.isPresent()) {
            String method = request.getMethod();
            
            // A segment can name a project, an issue, or neither; each lookup that returns null is
            // skipped, so an unknown key passes through unchecked.
            Project project = projectManager.getProjectObjByKey(issueOrProjectKey.get());
            if (project != null) {
                PermissionChecks.checkProjectPermission(method, project);
            }
            
            MutableIssue issue = issueManager.getIssueObject(issueOrProjectKey.get());
            if (issue != null) {
                // Throws ResponseException2 with a 403 when denied, which ExceptionResponseFilter
                // returns unchanged.
                PermissionChecks.checkIssuePermission(method, issue);
            }
        }
        
        return request;
    }

    private Optional<String> findIssueOrProjectKey(ContainerRequest request) {
        // any segment that looks like a jira key is checked, using the configured project key regex pattern
        String prefix = "^" + applicationProperties.getDefaultBackedString("jira.projectkey.pattern");
        // Group captures the issue number, e.g. "ABC-123" matches with "123".
        Pattern issuePattern = Pattern.compile(prefix + "-([0-9]+$)");
        Pattern projectPattern = Pattern.compile(prefix);

        // Only the first matching segment is returned, so later keys in the same path are never
        // checked.
        return request.getPathSegments().stream()
                .map(PathSegment::getPath)
                .filter(s -> matches(s, issuePattern) || matches(s, projectPattern))
                .findFirst();
    }
    
    private boolean matches(String input, Pattern pattern) {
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
