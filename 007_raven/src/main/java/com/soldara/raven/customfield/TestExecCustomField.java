/*
 * Acts as a Jira custom field on Test Execution issues whose value is a list of Test keys paired
 * with Test Run ids, yet stores nothing itself. getValueFromIssue rebuilds the value from the
 * execution's Test Runs, while createValue and updateValue turn a submitted value into Test Run
 * creations and deletions through TestRunManager. On create, entries are grouped by the Test Run
 * id they came from, so the assignee (and for single-Test groups the dataset) of that earlier run
 * carries over. getVelocityParameters records the shown Test keys in a shared list, which
 * getStringValueFromCustomFieldParams returns when the form submits the RAVEN_IGNORE marker.
 */
package com.soldara.raven.customfield;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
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
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.event.TestRunCreatedEvent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class TestExecCustomField extends
		AbstractCustomFieldType<Collection<TestExecCustomField.value>, TestExecCustomField.value>
		implements RestAwareCustomFieldType, RestCustomFieldTypeOperations {
	private static Logger logger = LoggerFactory.getLogger(TestExecCustomField.class);
	/**
	 * Marker test key: a value holding just this key makes updateValue leave Test Runs untouched
	 * and makes getStringValueFromCustomFieldParams return the keys of the last rendered view.
	 */
	public static final String RAVEN_IGNORE = "RAVEN_IGNORE";
	private final IssueManager issueManager;
	private final TestRunManager testRunManager;
	private final RavenIssueTypeService issueTypeService;
	private final RavenIssueLinkManager issueLinkManager;
	private final UserManager userManager;
	/**
	 * Keys of the Tests resolved by the most recent getVelocityParameters call on this instance;
	 * each call overwrites it for whatever issue it renders, and every access locks on the list
	 * itself.
	 */
	private final Collection<String> issueKeys;
	private final CustomFieldValueHelper valueHelper;
	private final PermissionService permissionService;
	private final EventPublisher eventPublisher;
	private final ArchivableEntityFilter archivableFilter;
	private final DatasetService datasetService;

	public TestExecCustomField(IssueManager issueManager, TestRunManager testRunManager,
            RavenIssueTypeService issueTypeService, RavenIssueLinkManager issueLinkManager,
            UserManager userManager, PermissionService permissionService, 
            EventPublisher eventPublisher, ArchivableEntityFilter archivableFilter, DatasetService datasetService) {
		this.issueManager = issueManager;
		this.testRunManager = testRunManager;
		this.issueTypeService = issueTypeService;
		this.issueLinkManager = issueLinkManager;
		this.userManager = userManager;
		this.permissionService = permissionService;
		this.eventPublisher = eventPublisher;
		this.archivableFilter = archivableFilter;
		this.datasetService = datasetService;
		this.issueKeys = new ArrayList<String>();
		// Built once per instance; the helper is given the execution, Test and Test Set issue
		// types and handles parsing, validation and the editability check used by updateValue and
		// valuesEqual.
		this.valueHelper = new CustomFieldValueHelper(issueManager, issueTypeService,
				RavenIssueType.TESTEXECUTION, getI18nBean(), RavenIssueType.TEST, RavenIssueType.TESTSET);
	}

	/**
	 * Resolves each entry's test key to an issue and keeps only existing Test issues, so unknown
	 * keys and Test Sets are dropped from the view. The shared key list is cleared first and
	 * refilled only when at least one Test survives, so an empty or fully filtered value leaves it
	 * empty and puts no "issues" parameter.
	 */
	@Nonnull
	public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fli) {
		Map<String, Object> params = super.getVelocityParameters(issue, field, fli);

		Collection<value> value = (Collection<value>) field.getValue(issue);
		synchronized (issueKeys) {
			issueKeys.clear();
		}
		if (value != null && !value.isEmpty()) {
			List<Issue> issues = Lists.newArrayList(Iterables.filter(
					Iterables.transform(value, new Function<value, Issue>() {

						@Nullable
						@Override
						public Issue apply(@Nullable value testExecValue) {
							if (testExecValue == null) {
								return null;
							}
							final MutableIssue testIssue = issueManager.getIssueObject(testExecValue.getTestKey());
							if (testIssue == null || !issueTypeService.isIssueOfType(testIssue, RavenIssueType.TEST)) {
								return null;
							}
							return testIssue;
						}
					}), Predicates.notNull()));
			if (!issues.isEmpty()) {
				synchronized (issueKeys) {
					issueKeys.clear();
					issueKeys.addAll(
							issues.stream().map(o -> o.getKey()).collect(Collectors.toList()));
				}
				params.put("issues", issues);
			}
		}
		return params;
	}

	/**
	 * Turns a submitted value into new Test Runs, doing nothing when Test Runs may not be managed
	 * on this issue. Entries are grouped by source Test Run id; each group becomes one
	 * createTestRuns call with the source run's assignee, and only the pairs flagged true are
	 * published together in one TestRunCreatedEvent, which is skipped when none are flagged.
	 */
	@Override
	public void createValue(CustomField field, Issue issue, @Nonnull Collection<value> value) {
		logger.debug("Creating Test Runs for Test Execution");
		if (!permissionService.canManageTestRuns(issue)) {
			return;
		}
		long initialTime = System.nanoTime();
		
		Map<Integer, Set<Issue>> testRunPairsMap = groupByTestRunId(value);
		List<Pair<TestRun, Boolean>> finalList = new ArrayList<>();
		//the assignee is always loaded from the correspondent TestRun
		testRunPairsMap.forEach((k, pair) -> {
			// For the -1 group, whose entries did not come from an existing run, loadAssignee
			// yields null, so the user lookup is made with a null key.
			ApplicationUser assignee = userManager.getUserByKey(loadAssignee(k));
			List<Pair<TestRun, Boolean>> testRunList = testRunManager.createTestRuns(issue, pair, assignee);
			// Dataset copying needs a real source run and exactly one Test in its group, so the
			// single flagged new run pairs with it; e.g. entry ("T-1", 42) gives group 42 = {T-1},
			// and run 42's dataset is copied onto the run created for T-1. Groups holding several
			// Tests get no dataset.
			if (k != -1 && pair.size() == 1) {
				testRunList.stream()
					.filter(Pair::getRight)
					.findFirst()
					.map(Pair::getLeft)
					.ifPresent(testRun -> cloneTestRunDataset(k, testRun));
			}
			finalList.addAll(testRunList);
		});
		TestRun[] createdTestRuns =
				finalList.stream()
					.filter(Pair::getRight)
					.map(Pair::getLeft)
					.toArray(TestRun[]::new);
		if(ArrayUtils.isNotEmpty(createdTestRuns)) {
			eventPublisher.publish(new TestRunCreatedEvent(createdTestRuns));
		}
		logger.debug("     ~^~^~^~^ #### Test Runs created. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - initialTime)));
	}

	/**
	 * Copies the source run's dataset in three steps: read it to check for errors, copy it between
	 * the two run ids, then save the copied bean as the new run's dataset. Errors at any step are
	 * logged and end the method, so later steps are skipped and nothing is thrown back to
	 * createValue.
	 */
	private void cloneTestRunDataset(Integer previousTestRunId, TestRun clonedTestRun) {
		ServiceResultBean<DatasetRestBean> clonedDataset;
		
		ServiceResultBean<?> previousDataset = datasetService.getDataset(previousTestRunId, DatasetEntityType.TEST_RUN);
		if (previousDataset.hasErrors()) {
			logger.error("Errors occurred while getting the Test Run Dataset to clone: {}", previousDataset.getErrorMessages());
			return;
		}
		
		clonedDataset = datasetService.copyDatasetBetween(previousTestRunId, DatasetEntityType.TEST_RUN.name(), clonedTestRun.getID(), DatasetEntityType.TEST_RUN.name());
		if (clonedDataset.hasErrors()) {
			logger.error("Errors occurred while cloning Test Run Dataset: {}", clonedDataset.getErrorMessages());
			return;
		}
		
		ServiceResultBean<String> saveDataset = datasetService.updateDataset(clonedTestRun.getID(), DatasetEntityType.TEST_RUN, clonedDataset.getResult());
		if (saveDataset.hasErrors()) {
			logger.error("Errors occurred while cloning Test Run Dataset: {}", saveDataset.getErrorCollection());
			return;
		}
	}

	/**
	 * Maps each source Test Run id to the Test issues its entries expand to, in first-seen order;
	 * entries parsed from strings all carry -1 and share one group. Sets drop a Test repeated in a
	 * group, e.g. entries T-1 and a Test Set linking T-1 and T-2, both under -1, give {T-1, T-2}.
	 */
	private Map<Integer, Set<Issue>> groupByTestRunId(@Nonnull Collection<value> value) {
		Map<Integer, Set<Issue>> testRunPairsMap = new LinkedHashMap<>();
		value.forEach(t -> {
			LinkedHashSet<Issue> testIssues = collectTestIssues(t.getTestKey());
			Set<Issue> existingValues = testRunPairsMap.get(t.getTestRunId());
			// An empty existing set is replaced rather than extended, which yields the same
			// contents.
			if(CollectionUtils.isNotEmpty(existingValues)) {
				existingValues.addAll(testIssues);
				testRunPairsMap.put(t.getTestRunId(),existingValues);
			} else {
				testRunPairsMap.put(t.getTestRunId(), testIssues);
			}
			});
		return testRunPairsMap;
	}

	/**
	 * Expands one key: an unarchived Test yields itself, a Test Set yields its unarchived Tests
	 * linked outward by the Test Set link type, and an archived Test or any other type yields an
	 * empty set.
	 */
	private LinkedHashSet<Issue> collectTestIssues(String testExecutionKey) {
		LinkedHashSet<Issue> testRunList = new LinkedHashSet<>();
		MutableIssue testIssue = issueManager.getIssueObject(testExecutionKey);
        if (issueTypeService.isIssueOfType(testIssue, RavenIssueType.TEST) && archivableFilter.isUnarchived(testIssue)) {
            testRunList.add(testIssue);
        } else if (issueTypeService.isIssueOfType(testIssue, RavenIssueType.TESTSET)) {
            final List<Issue> issues = issueLinkManager.getOutwardLinkedUnarchivedIssues(testIssue, RavenIssueLinkType.TESTSET_TEST);
            testRunList.addAll(issues);
        }
        return testRunList;
	}

	/**
	 * Returns the assignee of the source run, or null for the -1 marker or an id with no run.
	 */
	@Nullable
	private String loadAssignee(int testRunId) {
		TestRun testRun;
		if (testRunId > -1 && (testRun = testRunManager.getTestRunById(testRunId)) != null) {
			return testRun.getAssignee();
		}
		return null;
	}

	/**
	 * Synchronizes the Test Runs of the Test Execution with the Tests in the value:
	 * new unarchived Tests get Test Runs, Tests no longer present have their Test Runs removed.
	 */
	@Override
	public void updateValue(CustomField field, Issue issue, Collection<value> value) {
		// Only created execution issues whose field is editable are synced; for anything else the
		// call does nothing.
		if (!isValidExecution(issue) || !valueHelper.isEditable()) {
			return;
		}
		if (!permissionService.canManageTestRuns(issue)) {
			return;
		}
    	try {
    		/*
    		 * A single RAVEN_IGNORE value leaves the existing Test Runs untouched.
    		 */
			if (value == null || value.size() != 1
					|| !RAVEN_IGNORE.equals(value.iterator().next().getTestKey())) {
				// Resolves the payload to Test issues: a Test counts directly, a Test Set
				// contributes the Tests it links outward, and keys that resolve to no issue
				// contribute nothing. Archiving is not checked until the creation step below.
				if(value != null) {
				    List<Issue> testIssuesFromPayload = new ArrayList<>();
	    			for(value execValue : value) {
	    			    String testKey = execValue.getTestKey();
	    			    MutableIssue testIssue = issueManager.getIssueObject(testKey);
	    			    if (testIssue != null) {
                            if (issueTypeService.isIssueOfType(testIssue, RavenIssueType.TEST))
                            {
                                testIssuesFromPayload.add(testIssue);
                            } else if (issueTypeService.isIssueOfType(testIssue, RavenIssueType.TESTSET)) {
                                final List<Issue> linkedTestIssues = issueLinkManager.getOutwardIssueLinks(testIssue, RavenIssueLinkType.TESTSET_TEST);
                                testIssuesFromPayload.addAll(linkedTestIssues);
                            }
                        }
                    }


                    List<TestRunAdapter> capturedTestRuns = testRunManager.getAllTestRunsWithIssues(issue);

                    // Creation covers only unarchived payload Tests that have no run yet, so
                    // resubmitting the current value creates nothing; new runs are given no
                    // assignee.
                    List<Issue> newIssues = testIssuesFromPayload
                            .stream()
                            .filter(archivableFilter::isUnarchived)
                            .filter(t -> capturedTestRuns.stream().noneMatch(c->c.getTest().equals(t)))
                            .collect(Collectors.toList());
                    if(!newIssues.isEmpty()) {
                    	testRunManager.createTestRuns(issue, newIssues, null);
                    }


                    // Removal covers every existing run whose Test is absent from the payload, so
                    // an archived Test kept in the payload keeps its run. E.g. runs for T-1 and
                    // T-2 with payload T-2, T-3 create a run for T-3 and delete T-1's run.
                    List<TestRun> testRunToRemove = capturedTestRuns
                            .stream()
                            .filter(t->!testIssuesFromPayload.contains(t.getTest()))
                            .map(TestRunAdapter::getTestRun)
                            .collect(Collectors.toList());
                    testRunManager.deleteTestRuns(testRunToRemove);
				} else {
					// A null value removes every Test Run of the execution in one call; an empty
					// list reaches the same result through the removal step above.
					testRunManager.deleteTestRunsForIssue(issue);
	                
				}
			}
    	}
    	catch (Exception e) {
    		logger.error("Error occurred while updating Tests Runs of Test Execution {}", issue.getKey(), e);
    		// The failure is logged with the execution key and rethrown unchecked so it reaches
    		// the caller.
    		throw new RuntimeException(e);
    	}

	}

	@Override
	@Nullable
	public Collection<value> getValueFromCustomFieldParams(CustomFieldParams relevantParams)
			throws FieldValidationException {
		// The helper builds entries through getSingularObjectFromString, so entries parsed here
		// carry -1 as the Test Run id.
		return valueHelper.getValueFromParams(relevantParams, this::getSingularObjectFromString);
	}

	@Override
	public Object getStringValueFromCustomFieldParams(CustomFieldParams relevantParams) {

		/*
		 * A RAVEN_IGNORE value stands for the Test keys last shown in the view.
		 */
		if (EditLockable.isFirstValue(relevantParams.getValuesForNullKey(), RAVEN_IGNORE)) {
			// A copy is returned under the lock so a later view cannot change the list handed
			// back.
			synchronized (issueKeys) {
				return new ArrayList<String>(issueKeys);
			}
		}

		return valueHelper.getStringValue(relevantParams.getValuesForNullKey());
	}

	@Override
	@Nullable
	public value getSingularObjectFromString(String string) throws FieldValidationException {
		// Entries parsed from text carry -1 as the Test Run id, which groupByTestRunId and
		// loadAssignee treat as having no source run.
		return new value(string, -1);
	}

	@Override
	@Nonnull
	public Set<Long> remove(CustomField field) {
		// No issue ids are reported as affected when the field is removed.
		return Collections.emptySet();
	}

	@Override
	public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo,
			FieldConfig config) {
		valueHelper.validateFromParams(relevantParams, errorCollectionToAddTo, config);
	}

	@Override
	public String getStringFromSingularObject(value value) {
		return value.getTestKey();
	}

	/**
	 * Builds the value from the Test Runs of the Test Execution, one entry per Test Run.
	 */
	@Override
	public Collection<value> getValueFromIssue(CustomField field, Issue issue) {
		// Only created execution issues have a derived value; others get a new empty list. Each
		// existing run becomes one entry with its Test key and run id, so a Test appears once for
		// every run it has.
		if (isValidExecution(issue)) {
			List<TestRunAdapter> capturedTestRuns = testRunManager.getAllTestRunsWithIssues(issue);
			return Lists.newArrayList(
					Iterables.filter(
							Iterables.transform(capturedTestRuns, new Function<TestRunAdapter, value>() {

								@Override
								@Nullable
								public value apply(@Nullable TestRunAdapter input) {
									return new value(input.getTest().getKey(), input.getTestRun().getID());
								}
							}),
							Predicates.notNull())
					);
		}
		return Lists.newArrayList();
	}

	@Override
	public Collection<value> getDefaultValue(FieldConfig fieldConfig) {
		return Collections.emptyList();
	}

	@Override
	public void setDefaultValue(FieldConfig fieldConfig, Collection<value> value) {
	}

	@Override
	@Nullable
	public String getChangelogValue(CustomField field, Collection<value> value) {
		// Joins entries through value.toString, that is their Test keys, e.g. "T-1 T-2".
		return value != null ? Joiner.on(' ').join(value) : null;
	}

	/**
	 * Shared by updateValue and getValueFromIssue: the issue must be non-null, already created and
	 * of an execution issue type.
	 */
	private boolean isValidExecution(Issue issue) {
		return issue != null && issue.isCreated()
				&& issueTypeService.isExecutionIssue(issue);
	}

	/**
	 * Element type of the field's value: a Test key plus the id of the Test Run it came from, with
	 * both fields serialized to JSON under their own names; an id of -1 marks no source run.
	 */
	@DoNotObfuscate
	class value {
		@JsonProperty private String testKey;
		@JsonProperty private int testRunId;
		
		public value(String testKey, int testRunId) {
			this.testKey = testKey;
			this.testRunId = testRunId;
		}

		public String getTestKey() {
			return testKey;
		}

		public void setTestKey(String testKey) {
			this.testKey = testKey;
		}

		public int getTestRunId() {
			return testRunId;
		}

		public void setTestRunId(int testRunId) {
			this.testRunId = testRunId;
		}
		
		@Override
		public String toString() {
			// Returning only the key is what getChangelogValue relies on.
			return testKey;
		}
	}

	@Override
	public FieldTypeInfo getFieldTypeInfo(final FieldTypeInfoContext fieldTypeInfoContext) {
		return new FieldTypeInfo(null, null);
	}

	@Override
	public JsonType getJsonSchema(final CustomField customField) {

		// Describes the REST value as a custom array type keyed by this field type and the field's
		// id.
		return JsonTypeBuilder.custom("array", getKey(), customField.getIdAsLong());
	}

	@Override
	public FieldJsonRepresentation getJsonFromIssue(final CustomField customField, final Issue issue,
			final boolean renderedVersionRequested, @Nullable final FieldLayoutItem fieldLayoutItem) {
		Collection<value> value = this.getValueFromIssue(customField, issue);
		// REST output is the derived value, one object per Test Run with its testKey and
		// testRunId.
		return new FieldJsonRepresentation(new JsonData(value));
	}

	@Override
	public RestFieldOperationsHandler getRestFieldOperation(final CustomField customField) {
		return new TestsRestOperationsHandler(customField, getI18nBean());
	}

	@Override
	public JsonData getJsonDefaultValue(final IssueContext issueCtx, final CustomField customField) {
		return null;
	}

	@Override
	public boolean valuesEqual(Collection<value> fieldValue1, Collection<value> fieldValue2) {
		// A non-editable field reports every pair as equal, matching updateValue, which ignores
		// changes when the field is not editable.
		if (!valueHelper.isEditable()) {
			return true;
		} else if (fieldValue1 == fieldValue2) {// null - null
			return true;
		} else if (fieldValue1 == null || fieldValue2 == null) {// null - nonnull
			return false;
		} else {
			// The comparison counts elements by their Test keys, so instances holding the same
			// Test key compare equal.
			return CollectionUtils.isEqualCollection(
					fieldValue1.stream().map(value::getTestKey).collect(Collectors.toList()),
					fieldValue2.stream().map(value::getTestKey).collect(Collectors.toList()));
		}
	}
}
