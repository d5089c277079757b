// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.layout.field).
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.project.Project;
import java.util.List;

/**
 * The field layout of issues: which fields show and how.
 */
public interface FieldLayout {

    Long getId();

    FieldLayoutItem getFieldLayoutItem(String fieldId);

    List<FieldLayoutItem> getFieldLayoutItems();

    List<FieldLayoutItem> getRequiredFieldLayoutItems(Project project, List<String> issueTypes);

    List<FieldLayoutItem> getVisibleLayoutItems(Project project, List<String> issueTypes);
}
