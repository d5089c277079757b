// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.searchers.information).
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Describes a custom field searcher: its id, name key, indexers and field.
 */
public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {

    private final String id;
    private final String nameKey;
    private final List<? extends FieldIndexer> relatedIndexers;
    private final AtomicReference<CustomField> fieldReference;

    public CustomFieldSearcherInformation(String id, String nameKey, List<? extends FieldIndexer> relatedIndexers,
            AtomicReference<CustomField> fieldReference) {
        this.id = id;
        this.nameKey = nameKey;
        this.relatedIndexers = relatedIndexers;
        this.fieldReference = fieldReference;
    }

    public String getId() {
        return id;
    }

    public String getNameKey() {
        return nameKey;
    }

    public CustomField getField() {
        return fieldReference.get();
    }

    public List<? extends FieldIndexer> getRelatedIndexers() {
        return relatedIndexers;
    }
}
