// Stand-in for the Jira host: finds the projects that use a screen.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.ProjectFieldScreenHelper;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A project uses a screen when an item of a screen scheme of its issue type screen scheme shows that screen.
 */
public class InMemoryProjectFieldScreenHelper implements ProjectFieldScreenHelper {

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;

    public InMemoryProjectFieldScreenHelper(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager) {
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }

    @Override
    public List<Project> getProjectsForFieldScreen(FieldScreen fieldScreen) {
        return InMemoryProjectIssueTypeScreenSchemeHelper.projects().stream()
                .filter(project -> usesScreen(issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project), fieldScreen))
                .collect(Collectors.toList());
    }

    private static boolean usesScreen(IssueTypeScreenScheme scheme, FieldScreen fieldScreen) {
        return scheme != null && fieldScreen != null && scheme.getEntities().stream()
                .filter(entity -> entity.getFieldScreenScheme() != null)
                .flatMap(entity -> entity.getFieldScreenScheme().getFieldScreenSchemeItems().stream())
                .map(FieldScreenSchemeItem::getFieldScreen)
                .anyMatch(screen -> screen != null
                        && (screen == fieldScreen || screen.getId() != null && Objects.equals(screen.getId(), fieldScreen.getId())));
    }
}
