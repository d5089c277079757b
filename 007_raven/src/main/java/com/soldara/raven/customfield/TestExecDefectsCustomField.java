/*
 * Holds the ids of defect issues for a Test Execution as a stored, multi-valued number field that
 * users cannot edit. Parsing, validation, create and update from the form all do nothing, and
 * values are written only through updatePersistedValue. On read, a created execution with no
 * stored value gets its defect ids computed by the defects service and saved, while non-execution
 * issues read as empty. The view shows how many distinct ids are stored, their issue keys, and a
 * URL-encoded JQL query listing them.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.imports.project.customfield.ProjectCustomFieldImporter;
import com.atlassian.jira.imports.project.customfield.ProjectImportableCustomField;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.statistics.util.LongComparator;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraUrlCodec;
import com.soldara.raven.customfield.service.TestExecDefectsCustomFieldService;
import com.soldara.raven.imports.project.importer.ProjectCustomFieldImporterFactory;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A custom field to list Defects from Test Runs of Test Executions.
 */
@SuppressWarnings("deprecation")
public class TestExecDefectsCustomField extends AbstractMultiCFType<Long> implements
		ProjectImportableCustomField, PersistedValueUpdater<Collection<Long>> {
	
	private final IssueManager issueManager;
	private final TestExecDefectsCustomFieldService defectsService;
	private final RavenIssueTypeService issueTypeService;

	public TestExecDefectsCustomField(CustomFieldValuePersister customFieldValuePersister,
			GenericConfigManager genericConfigManager,
			final IssueManager issueManager, 
			TestExecDefectsCustomFieldService defectsService,
			final RavenIssueTypeService issueTypeService) {
		super(customFieldValuePersister, genericConfigManager);
		this.issueManager = issueManager;
		this.defectsService = defectsService;
		this.issueTypeService = issueTypeService;
	}

	@Override
	@Nullable
	protected Comparator<Long> getTypeComparator() {
		return LongComparator.COMPARATOR;
	}

	@Nullable
	@Override
	protected Long convertTypeToDbValue(@Nullable Long l) {
		return l;
	}

	@Nullable
	@Override
	protected Long convertDbValueToType(@Nullable Object o) {
		// Values come back from the decimal column as Double and are truncated to long, e.g.
		// 10042.0 becomes 10042.
		return o != null ? ((Double)o).longValue() : null;
	}

	@Nonnull
	@Override
	protected PersistenceFieldType getDatabaseType() {
		return PersistenceFieldType.TYPE_DECIMAL;
	}

	@Override
	public String getStringFromSingularObject(Long aLong) {
		return Long.toString(aLong);
	}

	@Override
	public Long getSingularObjectFromString(String s) throws FieldValidationException {
		Long ret;
		try{
			ret=Long.parseLong(s);
		}catch(NumberFormatException e){
			ret=null;
		}
		return ret;
	}

	@Override
	public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
		// nothing be done
	}

	@Override
	public Collection<Long> getValueFromCustomFieldParams(CustomFieldParams relevantParams) throws FieldValidationException {
		// nothing be done
		return null;
	}

	@Override
	public Object getStringValueFromCustomFieldParams(CustomFieldParams relevantParams) {
		// nothing be done
		return null;
	}

	@Override
	public void createValue(final CustomField field, final Issue issue, @Nonnull final Collection<Long> values) {
		// nothing be done
	}

	@Override
	public void updateValue(final CustomField field, final Issue issue, final Collection<Long> value) {
		// nothing be done
	}

	@Override
	public void updatePersistedValue(final CustomField field, final Issue issue, final Collection<Long> value) {
		// Goes around the no-op updateValue above and writes through the parent's persister; this
		// is the only write path.
		super.updateValue(field, issue, value);
	}

	@Override
	public Collection<Long> getValueFromIssue(final CustomField field, final Issue issue) {
	    // Non-execution issues never read or store a value.
	    if(!issueTypeService.isExecutionIssue(issue)) {
	        return Collections.emptySet();
        }
		// The first read of an execution with nothing stored saves the computed ids but still
		// returns null; later reads return the stored ids.
		final Collection<Long> defects = super.getValueFromIssue(field, issue);
		if(defects == null && issue != null && issue.isCreated()) {
			updatePersistedValue(field, issue, defectsService.getDefectIds(issue));
		}
		return defects;
	}

	@Override
	@Nonnull
	public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
		Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);

		if(issue == null) {
			return params;
		}

		// Reads the stored ids directly, skipping the fill-in step of getValueFromIssue, so
		// rendering itself stores nothing.
		Collection<Long> value = super.getValueFromIssue(field, issue);
		if(value != null) {
			// Duplicates count once, e.g. ids 5, 5 and 7 give a count of 2.
			params.put("count", new HashSet<>(value).size());
			// Keys come only from ids that resolve to issues, so the JQL and rendered list may
			// hold fewer entries than the count, and both are omitted when none resolve. E.g. keys
			// A-1 and A-2 give the query issue in (A-1, A-2).
			final List<Issue> objects = issueManager.getIssueObjects(value);
			if(!objects.isEmpty()) {
				String renderedKeys = objects.stream().map(Issue::getKey).collect(Collectors.joining(", "));
				params.put("jql", JiraUrlCodec.encode("issue in (" + renderedKeys + ")"));
				params.put("renderedValue", renderedKeys);
			}
		} else {
			// No stored value shows as zero defects.
			params.put("count", 0);
		}

		return params;
	}
	
	@Override
	public ProjectCustomFieldImporter getProjectImporter() {
		return ProjectCustomFieldImporterFactory.create();
	}
}
