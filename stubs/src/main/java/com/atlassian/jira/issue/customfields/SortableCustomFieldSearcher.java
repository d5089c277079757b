// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.LuceneFieldSorter;

/**
 * A custom field searcher that can sort issues.
 */
public interface SortableCustomFieldSearcher {

    LuceneFieldSorter getSorter(CustomField field);
}
