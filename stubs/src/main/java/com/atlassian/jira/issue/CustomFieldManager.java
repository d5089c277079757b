// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import java.util.Collection;
import java.util.List;

/**
 * Reads custom fields of the host.
 */
public interface CustomFieldManager {

    CustomField getCustomFieldObject(String id);

    CustomField getCustomFieldObject(Long id);

    List<CustomField> getCustomFieldObjects();

    List<CustomField> getCustomFieldObjects(Issue issue);

    List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId);

    Collection<CustomField> getCustomFieldObjectsByName(String name);

    CustomFieldType getCustomFieldType(String key);

    void clear();
}
