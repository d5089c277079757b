// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.statistics).
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;

/**
 * A custom field searcher that can group issues for statistics.
 */
public interface CustomFieldStattable {

    StatisticsMapper getStatisticsMapper(CustomField field);
}
