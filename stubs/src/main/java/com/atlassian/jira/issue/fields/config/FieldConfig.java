// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.config).
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

/**
 * One configuration of a field (options, default value) for a set of contexts.
 */
public interface FieldConfig {

    Long getId();

    String getName();

    String getFieldId();

    CustomField getCustomField();
}
