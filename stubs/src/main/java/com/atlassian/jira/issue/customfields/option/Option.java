// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.option).
package com.atlassian.jira.issue.customfields.option;

import com.atlassian.jira.issue.fields.config.FieldConfig;
import java.util.List;

/**
 * One option of a select field.
 */
public interface Option {

    Long getOptionId();

    String getValue();

    Boolean getDisabled();

    Long getSequence();

    FieldConfig getRelatedCustomField();

    Option getParentOption();

    List<Option> getChildOptions();
}
