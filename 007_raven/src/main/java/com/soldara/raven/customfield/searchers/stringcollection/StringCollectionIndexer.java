/*
 * Writes a custom field's string-collection value into an issue's Lucene document, one entry per
 * non-null element. Both Jira callbacks share one routine. Its boolean decides whether elements
 * become searchable and sortable fields or stored-only fields. All fields use the id from
 * getDocumentFieldId.
 */
package com.soldara.raven.customfield.searchers.stringcollection;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.util.Assertions;
import com.soldara.wrapper.FieldBuilder;

import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringCollectionIndexer extends AbstractCustomFieldIndexer
{
    private static final Logger logger = LoggerFactory.getLogger(StringCollectionIndexer.class);
    private final CustomField customField;
    private final FieldBuilder fieldBuilder;

    public StringCollectionIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField, FieldBuilder fieldBuilder)
    {
        // The base class needs a field, and Assertions.notNull rejects a null one here before it
        // is stored.
        super(fieldVisibilityManager, Assertions.notNull("customField", customField));
        this.customField = customField;
        this.fieldBuilder = fieldBuilder;
    }

    @Override
    public void addDocumentFieldsSearchable(Document document, Issue issue)
    {
        addIndexedValues(document, issue, true);
    }

    @Override
    public void addDocumentFieldsNotSearchable(Document document, Issue issue)
    {
        addIndexedValues(document, issue, false);
    }

    private void addIndexedValues(Document document, Issue issue, final boolean searchable)
    {
        try
        {
            // A null value or one that is not a Collection adds nothing. Elements are added in
            // iteration order, and a repeated string is added once for each occurrence.
            Object value = customField.getValue(issue);
            if(value != null)
            {
                if (value instanceof Collection<?>)
                {
                    for (String val : ((Collection<String>) value))
                    {
                        if(val != null)
                        {
                            if(searchable)
                            {
                                // indexed for search plus doc values for sorting
                                document.add(fieldBuilder.createStringField(getDocumentFieldId(), val, Field.Store.YES));
                                document.add(fieldBuilder.createSortedSetDocValuesField(getDocumentFieldId(), val));
                            }
                            else
                            {
                                // Not searchable: the value is only stored for retrieval, with no
                                // indexed term and no doc values.
                                document.add(fieldBuilder.createStoredField(getDocumentFieldId(), val));
                            }
                        }
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
            // Only NumberFormatException is caught here. Fields already added for earlier elements
            // stay in the document, and the remaining elements are skipped.
            logger.warn("Invalid custom field value");
        }
    }
}
