// Stand-in for the Jira host: finds the projects that use issue type screen schemes and screen schemes.
package com.atlassian.jira.startup;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.ProjectIssueTypeScreenSchemeHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Asks the issue type screen scheme manager which scheme each project of the host's project manager uses (none
 * when the host has no project manager).
 */
public class InMemoryProjectIssueTypeScreenSchemeHelper implements ProjectIssueTypeScreenSchemeHelper {

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;

    public InMemoryProjectIssueTypeScreenSchemeHelper(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager) {
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }

    @Override
    public List<Project> getProjectsForScheme(IssueTypeScreenScheme issueTypeScreenScheme) {
        return projects().stream()
                .filter(project -> sameScheme(issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project), issueTypeScreenScheme))
                .collect(Collectors.toList());
    }

    @Override
    public List<Project> getProjectsForFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        return projects().stream()
                .filter(project -> usesFieldScreenScheme(issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project), fieldScreenScheme))
                .collect(Collectors.toList());
    }

    static List<Project> projects() {
        ProjectManager projectManager = ComponentAccessor.getProjectManager();
        return projectManager == null ? Collections.emptyList() : projectManager.getProjects();
    }

    static boolean usesFieldScreenScheme(IssueTypeScreenScheme scheme, FieldScreenScheme fieldScreenScheme) {
        return scheme != null && fieldScreenScheme != null && scheme.getEntities().stream()
                .anyMatch(entity -> sameScheme(entity.getFieldScreenScheme(), fieldScreenScheme));
    }

    private static boolean sameScheme(IssueTypeScreenScheme a, IssueTypeScreenScheme b) {
        return a != null && b != null && (a == b || a.getId() != null && Objects.equals(a.getId(), b.getId()));
    }

    private static boolean sameScheme(FieldScreenScheme a, FieldScreenScheme b) {
        return a != null && b != null && (a == b || a.getId() != null && Objects.equals(a.getId(), b.getId()));
    }
}
