package com.soldara.raven.customfield.searchers.teststatus;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.plugin.util.Assertions;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.bean.StatusResult;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.wrapper.FieldBuilder;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexes the test status of a test for each group (version or Test Plan) of its status value:
 * the status over all environments, and the status in each environment its runs have, as
 * {@link ParsedStatusValue}s.
 */
public class TestStatusFieldIndexer extends AbstractCustomFieldIndexer
{
    private final CustomField customField;
    private final StatusBundleContextResolver bundleContextResolver;
    private final FieldBuilder fieldBuilder;

    /**
     * The configuration is read through the resolver, which picks final or latest statuses.
     */
    public TestStatusFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField,
                                  RavenConfiguration configuration, StatusBundleContextResolver bundleContextResolver,
                                  FieldBuilder fieldBuilder)
    {
        // A null custom field fails construction instead of failing later at index time.
        super(fieldVisibilityManager, Assertions.notNull("customField", customField));
        this.customField = customField;
        this.bundleContextResolver = bundleContextResolver;
        this.fieldBuilder = fieldBuilder;
    }

    /**
     * The searchable variant adds a stored string field plus sorted-set doc values, for both
     * matching and sorting or statistics.
     */
    @Override
    public void addDocumentFieldsSearchable(Document document, Issue issue)
    {
        addIndexedValues(document, issue, true);
    }

    /**
     * The non-searchable variant only stores the values, so they can be read back but not matched.
     */
    @Override
    public void addDocumentFieldsNotSearchable(Document document, Issue issue)
    {
        addIndexedValues(document, issue, false);
    }

    private void addIndexedValues(Document document, Issue issue, boolean searchable)
    {
        Object value = customField.getValue(issue);
        // Any other value, null included, adds nothing to the document.
        if (!(value instanceof TestStatusCustomFieldValue))
        {
            return;
        }
        StatusResultBundle[] bundles = ((TestStatusCustomFieldValue) value).getStatuses();
        if (bundles == null)
        {
            return;
        }
        for (StatusResultBundle bundle : bundles)
        {
            // Each bundle adds its own values, and one document may hold many values under the
            // same field id.
            for (String indexValue : indexValues(bundle))
            {
                if (searchable)
                {
                    document.add(fieldBuilder.createStringField(getDocumentFieldId(), indexValue, Field.Store.YES));
                    // Sorted-set doc values accept several values per document, one for each value
                    // added here.
                    document.add(fieldBuilder.createSortedSetDocValuesField(getDocumentFieldId(), indexValue));
                }
                else
                {
                    document.add(fieldBuilder.createStoredField(getDocumentFieldId(), indexValue));
                }
            }
        }
    }

    private Set<String> indexValues(StatusResultBundle bundle)
    {
        // LinkedHashSet drops repeated strings and keeps the order: the overall status first, then
        // environments in the order first met.
        Set<String> values = new LinkedHashSet<>();
        // The overall value is always indexed, even when the bundle has no results.
        values.add(indexValue(bundle, TestEnvironment.all()));
        if (bundle.getStatusResults() != null)
        {
            bundle.getStatusResults().stream()
                    .map(StatusResult::getEnvironment)
                    .map(StringUtils::defaultString)
                    .distinct()
                    .forEach(environment -> values.add(indexValue(bundle, TestEnvironment.of(environment))));
        }
        return values;
    }

    private String indexValue(StatusResultBundle bundle, TestEnvironment environment)
    {
        // Bundles must be non-null, because Optional.of throws on null. The status is resolved
        // separately for each environment.
        TestRunStatus status = bundleContextResolver.resolveTestRunStatusWith(Optional.of(bundle), environment);
        // The bundle's group goes last, and a null group is written as an empty part.
        return ParsedStatusValue.of(status.getId(), environment, bundle.getGroup()).toIndexValue();
    }
}
