/*
 * Implements a Jira custom field on Test issues whose value is the list of precondition issue
 * keys, stored as issue links rather than as field data. Reads go through issueLinkManager's
 * outward precondition links for the default test version. Writes go through issueLinkService
 * after the submitted keys are resolved to issues and filtered by permission. validateFromParams
 * runs before updateValue on the same thread and sets the per-thread editable flag that
 * updateValue checks. getVelocityParameters fills a key cache shared by all threads, which
 * getStringValueFromCustomFieldParams returns when the submitted values begin with the TEST_PREFIX
 * flag.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.RestCustomFieldTypeOperations;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.RavenCollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class TestPreconditionCustomField extends AbstractCustomFieldType<Collection<String>, String> implements RestAwareCustomFieldType, RestCustomFieldTypeOperations, EditLockable {

	private static final Logger LOG = LoggerFactory.getLogger(TestPreconditionCustomField.class);
	
	/**
	 * Marker sent as a submitted value by the top-level component; it flags the request instead of
	 * naming an issue, so parsing and validation skip it.
	 */
	private final static String TEST_PREFIX = "RAVEN_TEST:";
	private final RavenIssueLinkManager issueLinkManager;
	private final IssueManager issueManager;
	private final RavenIssueTypeService issueTypeService;
	private final RavenCustomFieldValueProvider customFieldValueProvider;
	private final TestTypeService testTypeService;
	/**
	 * One flag per thread, starting true. validateFromParams writes it and updateValue reads it,
	 * so both calls must run on the same request thread.
	 */
	private final ThreadLocal<AtomicBoolean> editableThroughEditScreen;
	/**
	 * Shared by every thread using this field type; all access synchronizes on the list itself.
	 */
	private final Collection<String> cachedIssueKeys;
	private final RavenIssueLinkService issueLinkService;
	/**
	 * Same type as issueTypeService; createValue filters with this one via isPreCondition, while
	 * the other methods use issueTypeService.isIssueOfType.
	 */
	private final RavenIssueTypeService preConditionTypeService;
	private final PermissionService permissionService;
	private final TestVersionManager testVersionManager;

	public TestPreconditionCustomField(RavenIssueLinkManager issueLinkManager,
			IssueManager issueManager,
			RavenIssueTypeService issueTypeService,
			RavenCustomFieldValueProvider customFieldValueProvider,
			TestTypeService testTypeService,
			RavenIssueLinkService issueLinkService,
			RavenIssueTypeService preConditionTypeService,
			PermissionService permissionService,
			TestVersionManager testVersionManager) {
		this.issueLinkManager = issueLinkManager;
		this.issueManager = issueManager;
		this.issueTypeService = issueTypeService;
		this.customFieldValueProvider = customFieldValueProvider;
		this.testTypeService = testTypeService;
		this.issueLinkService = issueLinkService;
		this.preConditionTypeService = preConditionTypeService;
		this.permissionService = permissionService;
		this.testVersionManager = testVersionManager;
		// withInitial gives each thread its own AtomicBoolean, so a thread that never ran
		// validateFromParams still sees true.
		this.editableThroughEditScreen = ThreadLocal.withInitial(() -> new AtomicBoolean(true));
		// A plain ArrayList, which is why the callers wrap every read and write in synchronized
		// blocks.
		this.cachedIssueKeys = new ArrayList<>();
	}
	
	@Override
	public void createValue(final CustomField field, final Issue issue, final Collection<String> keys) {
		try {
			// Null or empty input creates no links and never looks up the test version.
			if (keys != null && !keys.isEmpty()) {
				// Each entry may hold several comma-separated keys, so ["PRE-1, PRE-2", "PRE-3"]
				// becomes three trimmed lookups. Missing issues, non-preconditions and issues
				// without permission are dropped before linking.
				List<Issue> linkTargets = keys.stream()
						.map(key -> key.split(",")) // a key can be <key_1>,<key_2>,...,<key_N>
						.flatMap(Stream::of) // flatten into Stream<String>
						.map(key -> issueManager.getIssueObject(key.trim()))
						.filter(Objects::nonNull)
						.filter(preConditionTypeService::isPreCondition)
						.filter(permissionService::hasIssuePermission)
						.collect(Collectors.toList());
				// Uses getTestVersionId, which yields an int, unlike findTestVersionId in the
				// update path, which may yield null.
				int testVersionId = testVersionManager.getTestVersionId(issue.getId());
				issueLinkService.createPreCondLinks(issue, testVersionId, linkTargets);
			}
		} catch(Exception e) {
			LOG.error("Error ocurred while creating pre-condition issue link", e);
			// Any failure, including one from the lookups above, is logged and rethrown unchecked,
			// so the caller sees the create fail.
			throw new RuntimeException(e);
		}
	}
	
	@Nonnull
	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field,
			FieldLayoutItem fieldLayoutItem) {
		Map<String, Object> result = super.getVelocityParameters(issue, field, fieldLayoutItem);
		// Goes through field.getValue, so the keys come from getValueFromIssue's link lookup. A
		// non-Test issue yields an empty list.
		Collection<String> issuesFromField = (Collection<String>) field.getValue(issue);
		synchronized (this.cachedIssueKeys) {
			// Cleared before any filtering, so rendering an issue with no valid preconditions
			// still empties the cache.
			this.cachedIssueKeys.clear();
		}

		if (issuesFromField != null && !issuesFromField.isEmpty()) {
			final List<Issue> relatedPreCondition = Lists.newArrayList(Iterables.filter(
					Iterables.transform(issuesFromField,
							new Function<String, Issue>() {

						@Nullable
						@Override
						public Issue apply(@Nullable String id) {
							return toPreCondition(id);
						}

						@Nullable
						private Issue toPreCondition(@Nullable String id) {
							// The stored keys are re-resolved at render time. Deleted issues and
							// issues that are no longer preconditions become null and are filtered
							// out.
							MutableIssue issue = issueManager.getIssueObject(id);
							return (issue != null && issueTypeService.isIssueOfType(issue, RavenIssueType.PRECONDITION)) ? issue : null;
						}
					}), Predicates.notNull()));

			if (!relatedPreCondition.isEmpty()) {
				// The cache is a single list on the field type instance, so it holds the keys of
				// whichever issue was rendered last; an issue with none leaves it empty.
				synchronized (this.cachedIssueKeys) {
					this.cachedIssueKeys.clear();
					this.cachedIssueKeys.addAll(relatedPreCondition.stream().map(Issue::getKey).collect(Collectors.toList()));
				}
				// The "issues" parameter is set only when at least one precondition survives, so
				// the template sees it as absent rather than empty.
				result.put("issues", relatedPreCondition);
			}
		}
		return result;
	}

	@Override
	public String getChangelogValue(final CustomField field, final Collection<String> keys) {
		// Returns null for every input, so no changelog text is derived from the keys.
		return null;
	}

	@Override
	public Collection<String> getDefaultValue(final FieldConfig fieldConfig) {
		// Defaults to no preconditions. setDefaultValue ignores what it is given, so this cannot
		// be configured.
		return Collections.emptyList();
	}

	@Override
	public String getSingularObjectFromString(final String value) throws FieldValidationException {
		return value;
	}

	@Override
	public String getStringFromSingularObject(final String key) {
		return key;
	}

	@Override
	public Object getStringValueFromCustomFieldParams(final CustomFieldParams relevantParams) {
		Collection<String> values = relevantParams.getValuesForNullKey();
		// When the submitted values carry the top-level flag, the keys from the last rendered
		// issue are returned as a copy, so callers cannot change the shared list.
		if (EditLockable.isFirstValue(values, TEST_PREFIX)) {
			synchronized (this.cachedIssueKeys) {
				return new ArrayList<>(cachedIssueKeys);
			}
		}
		if (CollectionUtils.isEmpty(values)) {
			return Collections.emptyList();
		}
		// keep only the keys of existing, non-deleted issues
        List<String> list = Lists.newArrayList(Iterables.filter(values, String.class));
        List<String> existingIssues = new ArrayList<>();
        for (String issueKey : list) {
            Issue issue = this.issueManager.getIssueObject(issueKey);
            if (issue != null) {
                existingIssues.add(issueKey);
            }
        }
        return existingIssues;
	}

	@Override
	public Collection<String> getValueFromCustomFieldParams(final CustomFieldParams relevantParams)
			throws FieldValidationException {

		List<String> valueList = new ArrayList<>();

		Collection<String> values = relevantParams.getAllValues();
		if (CustomFieldUtils.isCollectionNotEmpty(values)) {
			Iterator<String> valuesIterator = values.iterator();
			// Only the first value may be a comma-separated list. When it starts with TEST_PREFIX
			// it is the flag and adds no keys.
			String firstValue = valuesIterator.next();
			// skip the top level component flag
			if (!firstValue.startsWith(TEST_PREFIX)) {
			    // Example: first value "PRE-1, PRE-2" splits into "PRE-1" and " PRE-2". Both are
			    // trimmed before lookup and kept only if the issue exists.
			    List<String> issueKeys =  Arrays.asList(getSingularObjectFromString(firstValue).split(","));
	            for ( String issueKey : issueKeys ) {
	                // check for non-deleted issues
	                Issue existingIssue = issueManager.getIssueObject(issueKey.trim());
	                if (existingIssue != null) {
		                // issue key link
		                valueList.add(issueKey.trim());
	                }
			    }
			}
			// Every later value is treated as a single key and kept trimmed if an issue exists for
			// it.
			while (valuesIterator.hasNext()) {
				String st = getSingularObjectFromString(
						valuesIterator.next());

				// check for non-deleted issues
                Issue existingIssue = issueManager.getIssueObject(st);
                if (existingIssue != null) {
	                // issue key link
					valueList.add(st.trim());
                }
			}
		}
		return valueList;
	}

	@Override
	public Collection<String> getValueFromIssue(final CustomField field, final Issue issue) {
		// The isTestIssue check also covers a null issue, so only Test issues reach the link
		// lookup.
		if (!isTestIssue(issue)) {
			return Collections.emptyList();
		}
		Collection<String> result;
		// An issue without a key has no stored links yet, so it gets an empty value instead of a
		// lookup.
		if (issue != null && issue.getKey() != null) {
			result = issueLinkManager.getOutwardDefaultVersionPreCondLinkIssues(issue).stream().map(Issue::getKey).collect(Collectors.toList());
		} else {
			result = Collections.emptyList();
		}
		return result;
	}

	private boolean isTestIssue(final Issue issue) {
		// Compares the issue type definition with RavenIssueType.TEST, so issues of any other type
		// report no preconditions and ignore updates.
		return issue != null && RavenIssueType.TEST.equals(issueTypeService.getIssueTypeDef(issue.getIssueTypeObject()));
	}

	@Override
	public Set<Long> remove(final CustomField field) {
		// Reports no affected issues when the field is removed.
		return Collections.emptySet();
	}

	@Override
	public void setDefaultValue(final FieldConfig fieldConfig, final Collection<String> keys) {
		// Nothing to do
	}

	@Override
	public void updateValue(final CustomField field, final Issue issue, final Collection<String> keys) {
		// Skips silently for non-Test issues and when this thread's flag was set false by
		// updateEditableState during validation.
		if (!isTestIssue(issue) || !this.isEditableThroughEditScreen().get()) {
			return;
		}
		final Collection<String> existingKeys = (Collection<String>) field.getValue(issue);
		// The two subtractions run in opposite directions, splitting the change into keys only in
		// the stored value and keys only in the submitted one. Example: stored [A, B], submitted
		// [B, C] gives A for unlinkPreConditions and C for linkPreConditions, while B is left
		// alone.
		final Collection<String> keysToDelete = RavenCollectionUtils.collectionSubtract(existingKeys, keys);
		final Collection<String> keysToCreate = RavenCollectionUtils.collectionSubtract(keys, existingKeys);
		// The unlink step runs before the link step. Each step is skipped when its set is empty,
		// so an unchanged value makes no service calls.
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(keysToDelete)) {
			this.unlinkPreConditions(issue, keysToDelete);
		}
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(keysToCreate)) {
			this.linkPreConditions(issue, keysToCreate);
		}
	}
	
	private void linkPreConditions(final Issue parent, final Collection<String> keys) {
		List<Issue> preConditionsToLink = keys.stream()
				.map(issueManager::getIssueObject)
				.filter(permissionService::hasIssuePermission)
				.collect(Collectors.toList());
		// findTestVersionId may return null, and that value is passed straight to
		// createPreCondLinks.
		Integer testVersionId = testVersionManager.findTestVersionId(parent.getId());
		issueLinkService.createPreCondLinks(parent, testVersionId, preConditionsToLink);
	}

	private void unlinkPreConditions(final Issue parent, final Collection<String> keys) {
		List<Issue> preConditionsToUnlink = keys.stream()
				.map(issueManager::getIssueObject)
				.filter(permissionService::hasIssuePermission)
				.collect(Collectors.toList());
		// Unlike the link path, the service is called only when a test version id is found.
		// Without one, nothing happens.
		Optional.ofNullable(testVersionManager.findTestVersionId(parent.getId()))
			.ifPresent(testVersionId -> issueLinkService.addPreCondLinks(parent, testVersionId, preConditionsToUnlink));
	}

	private Set<Options> getOptionsForProjects(Set<Long> projectIds) {
		// Projects with no test type options are dropped. The result is a set, so equal option
		// sets from several projects merge into one.
		return projectIds.stream()
				.map(testTypeService::findTestTypeOptions)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet());
	}
	
	private Optional<TestType> resolveConditionType(String conditionValue, Set<Options> availableOptions) {
		// "None" resolves to TestType.NONE only when some project has an empty option list.
		// Otherwise it stays unresolved and is later treated as issue keys.
		if (StringUtils.equals(conditionValue, "None")) {
			return availableOptions.stream().anyMatch(List::isEmpty) ? Optional.of(TestType.NONE) : Optional.empty();
		} else {
			// Otherwise the first option across all projects whose value equals the text gives the
			// type through its option id. With several matches, which one is picked follows the
			// set's iteration order.
			return availableOptions.stream()
				.flatMap(List::stream)
				.filter(option -> conditionValue.equals(option.getValue()))
				.findFirst()
				.map(option -> TestType.forValue(option.getOptionId()));
		}
	}
	
	private Set<Long> parseProjectIds(CustomFieldParams customFieldParams, ErrorCollection errorCollection) {
		Set<Long> projectIds = new HashSet<>();
		// Reads the project ids Jira places under its internal project_id key. If the key is
		// missing the loop does not run and the result is empty.
		for (String projectId : Optional.ofNullable(customFieldParams.getKeysAndValues().get("com.atlassian.jira.internal.project_id")).map(o -> (List<String>) o).orElseGet(Collections::emptyList)) {
			try {
				// One unparsable id discards all ids, including ones that parsed earlier.
				projectIds.add(Long.parseLong(projectId));
			} catch (NumberFormatException e) {
				errorCollection.addErrorMessage(getI18nBean().getText("view-issue-test-precondition-section.error-projectid", projectId));
				// An empty set makes validateFromParams stop
				return Sets.newHashSet();
			}
		}

		return projectIds;
	}
	
	@Override
	public void validateFromParams(final CustomFieldParams relevantParams, final ErrorCollection errorCollectionToAddTo, final FieldConfig config) {
		Collection<String> values = relevantParams.getValuesForNullKey() ;
		if (values == null || values.isEmpty()) {
			// An empty submission re-enables editing for this thread so that the following
			// updateValue is not skipped.
			this.isEditableThroughEditScreen().set(true);
			return;
		}
		// update the editable state from the top level component flag
		this.updateEditableState(values, TEST_PREFIX);
		
		// Copied into a HashSet, so duplicate values are checked once and the order of values is
		// lost.
		Set<String> conditionValues = Sets.newHashSet(Iterables.filter(values, String.class));
		CustomField customField = config.getCustomField();

		TestType conditionType = null;
		
		Set<Long> projectIds = parseProjectIds(relevantParams, errorCollectionToAddTo);
		// Covers both a bad id and a request with no project ids. In either case no issue keys are
		// checked.
		if (projectIds.isEmpty()) {
			return;
		}
		Set<Options> availableOptions = this.getOptionsForProjects(projectIds);
		// At most one submitted value is taken as the condition type, the first that resolves in
		// HashSet order. Example: {"T", "PRE-1,PRE-2"} with "T" matching an option gives type T,
		// and both keys are then checked against it.
		Optional<Pair<String, TestType>> conditionTypeEntry = conditionValues.stream()
				.map(conditionValue -> Pair.of(conditionValue, this.resolveConditionType(conditionValue, availableOptions)))
				.filter(v -> v.getRight().isPresent())
				.map(v -> Pair.of(v.getLeft(), v.getRight().get()))
				.findFirst();
		if (conditionTypeEntry.isPresent()) {
			// The type value is removed so the key loop below does not report it as an invalid
			// issue key.
			conditionValues.remove(conditionTypeEntry.get().getLeft());
			conditionType = conditionTypeEntry.get().getRight();
		}

		for (String issueKeys : conditionValues) {
			// Only a value equal to the bare prefix is skipped. A value that merely starts with it
			// is split and checked like any other.
			if (TEST_PREFIX.equals(issueKeys)) {
				// Skip for top level custom field
				continue;
			}
			List<String> issueKeysList =  Arrays.asList(issueKeys.split(","));
			for (String issuekey : issueKeysList) {
				String trim = issuekey.trim();
				MutableIssue preConditionIssue = issueManager.getIssueObject(trim);
				// A missing issue or a non-precondition gets an invalid-key error naming the
				// trimmed key. Every key is checked, so one submission can report several errors.
				if (null == preConditionIssue || !issueTypeService.isIssueOfType(preConditionIssue, RavenIssueType.PRECONDITION)) {
					errorCollectionToAddTo.addError(customField.getId(), getI18nBean().getText("test-custom-field.errors.invalid", trim), ErrorCollection.Reason.VALIDATION_FAILED);
				} else if (conditionType != null && conditionType != customFieldValueProvider.getPreconditionKind(preConditionIssue)) {
					errorCollectionToAddTo.addError(customField.getId(), getI18nBean().getText("view-issue-test-precondition-section.preconditiontypediff",
							trim,
							customFieldValueProvider.getPreconditionKind(preConditionIssue).getDefinition().getName(),
							conditionType.getDefinition().getName()),
							ErrorCollection.Reason.VALIDATION_FAILED);
				}
			}
			
		}
	}

	@Override
	public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext context) {
		// Returns no allowed values and no autocomplete URL for REST clients.
		return new FieldTypeInfo(null, null);
	}

	@Override
	public JsonType getJsonSchema(CustomField field) {
		// The REST schema declares an array, matching the list of keys produced by
		// getJsonFromIssue.
		return JsonTypeBuilder.custom("array", this.getKey(), field.getIdAsLong());
	}

	@Override
	public FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean renderedVersionRequested, @Nullable FieldLayoutItem fieldLayoutItem) {
		// Reuses getValueFromIssue, so REST returns the same linked keys and returns an empty
		// array for non-Test issues.
		Collection<String> issuesFromField = getValueFromIssue(field, issue);
		return new FieldJsonRepresentation(new JsonData(issuesFromField));
	}

	@Override
	public RestFieldOperationsHandler getRestFieldOperation(CustomField field) {
		return new TestsRestOperationsHandler(field, getI18nBean());
	}
	
	@Override
	public JsonData getJsonDefaultValue(IssueContext context, CustomField field) {
		// No default is exposed over REST, matching the empty getDefaultValue.
		return null;
	}

	@Override
	public AtomicBoolean isEditableThroughEditScreen() {
		// Returns the current thread's object itself, so callers change the flag by calling set on
		// the result.
		return this.editableThroughEditScreen.get();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Empties the shared cache when this instance is finalized.
		this.cachedIssueKeys.clear();
		super.finalize();
	}

}
