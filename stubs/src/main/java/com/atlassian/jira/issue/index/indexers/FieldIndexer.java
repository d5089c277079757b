// Stand-in for the Jira host API (com.atlassian.jira.issue.index.indexers).
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;
import org.apache.lucene.document.Document;

/**
 * Adds a field's values to an issue's index document.
 */
public interface FieldIndexer {

    String getId();

    String getDocumentFieldId();

    void addIndex(Document doc, Issue issue);

    boolean isFieldVisibleAndInScope(Issue issue);
}
