// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.ProjectManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for custom field values and contexts.
 */
public final class CustomFieldUtils {

    private CustomFieldUtils() {
    }

    public static boolean isCollectionNotEmpty(Collection<String> values) {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The global context when global is set, otherwise one context per project id.
     */
    public static List<JiraContextNode> buildJiraIssueContexts(boolean global, Long[] projectIds, ProjectManager projectManager) {
        if (global) {
            return Collections.singletonList(GlobalIssueContext.getInstance());
        }
        List<JiraContextNode> contexts = new ArrayList<>();
        if (projectIds != null) {
            for (Long projectId : projectIds) {
                contexts.add(new ProjectContext(projectId, projectManager));
            }
        }
        return contexts;
    }

    /**
     * The issue types with the given ids, in the order the constants manager knows them.
     */
    public static List<IssueType> buildIssueTypes(ConstantsManager constantsManager, String[] issueTypeIds) {
        List<String> ids = issueTypeIds == null ? Collections.emptyList() : Arrays.asList(issueTypeIds);
        List<IssueType> issueTypes = new ArrayList<>();
        for (IssueType issueType : constantsManager.getAllIssueTypeObjects()) {
            if (ids.contains(issueType.getId())) {
                issueTypes.add(issueType);
            }
        }
        return issueTypes;
    }
}
