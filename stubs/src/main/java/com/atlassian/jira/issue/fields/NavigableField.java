// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.List;
import java.util.Map;
import org.apache.lucene.search.SortField;

/**
 * A field that can be shown as a column of the issue navigator.
 */
public interface NavigableField extends Field {

    List<SortField> getSortFields(boolean sortOrder);

    String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue);
}
