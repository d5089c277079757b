// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.fields.CustomField;
import java.util.Collection;
import java.util.List;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Reads custom fields of the host.
 */
public interface CustomFieldManager {

    CustomField getCustomFieldObject(String id);

    CustomField getCustomFieldObject(Long id);

    List<CustomField> getCustomFieldObjects();

    List<CustomField> getCustomFieldObjects(Issue issue);

    List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId);

    List<CustomField> getCustomFieldObjects(Long projectId, List<String> issueTypeIds);

    Collection<CustomField> getCustomFieldObjectsByName(String name);

    CustomFieldType getCustomFieldType(String key);

    List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType);

    CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
                                  CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts,
                                  List<IssueType> issueTypes) throws GenericEntityException;

    void clear();
}
