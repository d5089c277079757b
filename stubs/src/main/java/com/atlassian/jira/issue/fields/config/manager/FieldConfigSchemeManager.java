// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.config.manager).
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import java.util.List;

/**
 * Reads and changes field configuration schemes.
 */
public interface FieldConfigSchemeManager {

    List<FieldConfigScheme> getConfigSchemesForField(ConfigurableField field);

    FieldConfigScheme getFieldConfigScheme(Long id);

    FieldConfigScheme createFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts,
            List<com.atlassian.jira.issue.issuetype.IssueType> issueTypes, ConfigurableField field);

    FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts,
            ConfigurableField field);

    void removeFieldConfigScheme(Long id);

    void removeSchemeAssociation(List<JiraContextNode> contexts, ConfigurableField configurableField);
}
