// Stand-in for the Jira host: the field visibility of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collections;

/**
 * The host's default field layout hides no field: a system field is always shown, a custom field is hidden where
 * it is not among the visible items of the project and issue type (its contexts do not hold them).
 */
public class InMemoryFieldVisibilityManager implements FieldVisibilityManager {

    private final FieldLayoutManager fieldLayoutManager;
    private final CustomFieldManager customFieldManager;
    private final ProjectManager projectManager;

    public InMemoryFieldVisibilityManager(FieldLayoutManager fieldLayoutManager, CustomFieldManager customFieldManager,
            ProjectManager projectManager) {
        this.fieldLayoutManager = fieldLayoutManager;
        this.customFieldManager = customFieldManager;
        this.projectManager = projectManager;
    }

    @Override
    public boolean isFieldHidden(Long projectId, String fieldId, String issueTypeId) {
        Project project = projectManager.getProjectObj(projectId);
        // A system field is never hidden in this stub, unlike Jira, where a field configuration
        // can hide system fields too.
        if (project == null || customFieldManager.getCustomFieldObject(fieldId) == null) {
            return false;
        }
        return fieldLayoutManager.getFieldLayout(project, issueTypeId)
                .getVisibleLayoutItems(project, Collections.singletonList(issueTypeId)).stream()
                .noneMatch(item -> fieldId.equals(item.getOrderableField().getId()));
    }

    @Override
    public boolean isFieldHidden(String fieldId, Issue issue) {
        return isFieldHidden(issue.getProjectId(), fieldId, issue.getIssueTypeId());
    }
}
