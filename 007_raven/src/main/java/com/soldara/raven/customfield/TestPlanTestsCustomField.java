/*
 * Stores a Jira test plan's tests as issue links instead of field values, and exposes them as a
 * custom field of issue-key strings. Edits come in through validateFromParams, which puts the
 * submitted plan type into a thread-local. createValue or updateValue then turn keys into links,
 * and getChangelogValue reads that thread-local and clears it. Reads come from getValueFromIssue,
 * which turns the plan's outgoing test links back into keys. Dynamic plans, whose tests come from
 * a saved filter, are skipped on write and hidden on read when their filter is not accessible.
 * Cloning passes the source plan id as a suffixed marker key so that per-link datasets are copied
 * too.
 */
package com.soldara.raven.customfield;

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
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.exception.IssueIdNotFoundException;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.dynamictestplan.DynamicTestPlanEntry;
import com.soldara.raven.dynamictestplan.DynamicTestPlanManager;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanTestValidatorHelper;
import com.soldara.raven.util.MessageUtils;
import com.soldara.raven.util.NumberUtils;
import com.soldara.raven.util.RavenCollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom field type whose value is a collection of issue keys and whose singular value is one
 * plain key string; it also answers the REST field API.
 */
public class TestPlanTestsCustomField extends AbstractCustomFieldType<Collection<String>, String> implements RestAwareCustomFieldType, RestCustomFieldTypeOperations {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanTestsCustomField.class);
    /**
     * Request parameter holding the numeric id of the issue being edited; it is present only when
     * validating an edit of an existing issue.
     */
    private static final String ISSUE_ID_PARAM = "com.atlassian.jira.internal.issue_id";
    /**
     * Suffix for the marker value added on clone, for example source plan id 10100 gives
     * "10100_test_plan_to_clone_id".
     */
    public static final String TEST_PLAN_TO_CLONE_ID = "_test_plan_to_clone_id";
    private static final String DYNAMIC_TP_TYPE = "RAVEN_DYNAMIC_TP";
    private static final String STATIC_TP_TYPE = "RAVEN_STATIC_TP";
    /**
     * Parameter read in validateFromParams; only the value equal to DYNAMIC_TP_TYPE marks a
     * dynamic plan.
     */
    private static final String TEST_PLAN_TYPE_PARAM = "ravenTestPlanType";
    // Test plan type submitted with the params being validated on the current thread
    private final ThreadLocal<String> testPlanTypeHolder;

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkService issueLinkService;
    private final RavenIssueLinkManager issueLinkManager;
    private final CustomFieldValueHelper valueHelper;
    private final RavenChangeHistoryService changeHistoryService;
    private final TestPlanTestValidatorHelper validatorHelper;
    private final I18nHelper i18nHelper;
    private final PermissionService permissionService;
    private final DatasetService datasetService;

    private final DynamicTestPlanService dynamicTestPlanService;
    private final DynamicTestPlanManager dynamicTestPlanManager;

    public TestPlanTestsCustomField(IssueManager issueManager,
                                    RavenIssueTypeService issueTypeService,
                                    RavenIssueLinkService issueLinkService,
                                    RavenIssueLinkManager issueLinkManager,
                                    RavenChangeHistoryService changeHistoryService,
                                    TestPlanTestValidatorHelper validatorHelper,
                                    I18nHelper i18nHelper,
                                    PermissionService permissionService,
                                    DatasetService datasetService,
                                    DynamicTestPlanService dynamicTestPlanService,
                                    DynamicTestPlanManager dynamicTestPlanManager) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkService = issueLinkService;
        this.issueLinkManager = issueLinkManager;
        this.changeHistoryService = changeHistoryService;
        this.validatorHelper = validatorHelper;
        this.i18nHelper = i18nHelper;
        this.permissionService = permissionService;
        this.datasetService = datasetService;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.dynamicTestPlanManager = dynamicTestPlanManager;
        // Helper shared by parameter validation, key parsing, value extraction and the editability
        // check in updateValue.
        valueHelper = new CustomFieldValueHelper(this.issueManager, this.issueTypeService, RavenIssueType.TESTPLAN, this.getI18nBean(), RavenIssueType.TEST, RavenIssueType.TESTSET);
        testPlanTypeHolder = new ThreadLocal<>();
    }

    /**
     * Keys need no conversion, so both directions return their input unchanged.
     */
    @Override
    public String getStringFromSingularObject(String singularObject) {
        return singularObject;
    }

    @Override
    public String getSingularObjectFromString(String string) throws FieldValidationException {
        return string;
    }

    /**
     * No issue ids are reported as affected, because this field keeps no stored values of its own.
     */
    @Override
    public Set<Long> remove(CustomField field) {
        return Collections.emptySet();
    }

    @Override
    public void validateFromParams(CustomFieldParams params, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
        String testPlanType = Optional.ofNullable(params.getValuesForKey(TEST_PLAN_TYPE_PARAM))
                .filter(CollectionUtils::isNotEmpty)
                .map(v -> (String) Iterables.getFirst(v, null))
                .filter(StringUtils::isNotBlank)
                .orElse(null);
        if (testPlanType != null) {
            testPlanTypeHolder.set(testPlanType);
        } else {
            testPlanTypeHolder.remove();
        }

        // Dynamic plans skip all checks, because their test list is never written from this field.
        if (isDynamicTestPlan()) {
            return;
        }

        valueHelper.validateFromParams(params, errorCollectionToAddTo, config);
        validateTests(params, errorCollectionToAddTo, config.getCustomField().getId());
    }

    /**
     * Checks the submitted keys for an existing issue when ISSUE_ID_PARAM is present, otherwise
     * only checks the test-count limit. A null value list means nothing was submitted, so no check
     * runs.
     */
    private void validateTests(CustomFieldParams params, ErrorCollection errorCollection, String customFieldId) {
        Collection values = params.getValuesForNullKey();
        if (values == null) {
            return;
        }
        List tests = valueHelper.parseIssueKeys(values);
        if (params.containsKey(ISSUE_ID_PARAM)) {
            String inputIssueId = (String) Iterables.get(params.getValuesForKey(ISSUE_ID_PARAM), 0);
            // The id must be a non-blank run of digits, so Long.parseLong below cannot fail on it.
            if (StringUtils.isBlank(inputIssueId) || !StringUtils.isNumeric(inputIssueId)) {
                errorCollection.addErrorMessage(i18nHelper.getText("testplan-custom-field.errors.invalid.id", inputIssueId));
                return;
            }

            long issueId = Long.parseLong(inputIssueId);
            Issue issue = issueManager.getIssueObject(issueId);
            if (Objects.isNull(issue)) {
                errorCollection.addErrorMessage(i18nHelper.getText("testplan-custom-field.errors.invalid.id", inputIssueId));
                return;
            }

            // When the request carries no plan type, the stored plan's dynamic status decides
            // instead.
            if (!hasTestPlanType() && dynamicTestPlanService.isDynamicTestPlan(issueId)) {
                // A plan without a filter entry counts as accessible here.
                boolean hasFilterAccess = dynamicTestPlanManager.findByTestPlanId(issue.getId())
                        .map(DynamicTestPlanEntry::getFilterId)
                        .map(dynamicTestPlanService::isFilterAccessible)
                        .orElse(true);
                if (!hasFilterAccess) {
                    // An inaccessible filter only reports an error if tests were submitted, so an
                    // empty value still passes.
                    if (!tests.isEmpty()) {
                        errorCollection.addError(customFieldId, i18nHelper.getText("testplan-custom-field.errors.dynamic-test-plan.filter-not-accessible", issue.getKey()));
                    }
                    return;
                }

                // Symmetric difference between the linked test keys and the submitted keys, so any
                // added or removed key is reported. For example, linked [A-1, A-2] and submitted
                // [A-1, A-3] give [A-2, A-3] and an error.
                List<String> testsNotOnSavedFilter = (List<String>) CollectionUtils.disjunction(
                        issueLinkManager.getOutwardIssueLinks(issueId, RavenIssueLinkType.TESTPLAN_TEST).stream()
                                .map(Issue::getKey)
                                .collect(Collectors.toList()),
                        tests);
                if (!testsNotOnSavedFilter.isEmpty()) {
                    logger.debug("Test Plan tests cannot be modified through cf, because it has a saved filter configured {}", String.join(", ", testsNotOnSavedFilter));
                    errorCollection.addError(customFieldId, getDynamicTestPlanError(testsNotOnSavedFilter, issue.getKey()));
                    return;
                }
            }

            // The limit check runs on the parsed keys in both branches.
            if (!validatorHelper.isWithinLimit(tests)) {
                errorCollection.addError(customFieldId, i18nHelper.getText("test-plan-max-number-tests-per-testplan-exceed",
                        validatorHelper.getTestLimit()), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        } else {
            if (!validatorHelper.isWithinLimit(tests)) {
                errorCollection.addError(customFieldId, i18nHelper.getText("test-plan-max-number-tests-per-testplan-exceed",
                        validatorHelper.getTestLimit()), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
    }

    private String getDynamicTestPlanError(List<String> tests, String issueKey) {
        // The error names the plan key and a list message built from the offending keys.
        return i18nHelper.getText("testplan-custom-field.errors.dynamic-test-plan", issueKey, MessageUtils.getListErrorMessage(tests, 3));
    }

    @Nullable
    @Override
    public Collection<String> getCloneValue(CustomField field, Issue originalIssue, Optional<Boolean> copySubTasks) {
        testPlanTypeHolder.remove();
        if (!copySubTasks.orElse(true)) {
            return null;
        }

        List<String> linkedTests = getTestKeys(originalIssue);
        // An empty list gets no marker, so no dataset copy is attempted for a plan with no tests.
        if (CollectionUtils.isEmpty(linkedTests)) {
            return linkedTests;
        }

        // Marks the source test plan so its datasets are cloned when the value is created
        linkedTests.add(originalIssue.getId() + TEST_PLAN_TO_CLONE_ID);
        return linkedTests;
    }

    private List<String> getTestKeys(Issue issue) {
        return issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTPLAN_TEST)
                .stream().map(Issue::getKey).collect(Collectors.toList());
    }

    @Override
    public void createValue(CustomField field, Issue issue, @Nonnull Collection<String> testsKeys) {
        try {
            if (CollectionUtils.isEmpty(testsKeys)) {
                return;
            }

            if (isDynamicTestPlan()) {
                return;
            }

            if (!permissionService.hasEditPermission(issue)) {
                return;
            }

            // The clone marker is removed first because it is not an issue key. Collecting into a
            // set also drops duplicate keys.
            Collection<String> removedCloneIds = withoutCloneIds(testsKeys);
            List<Issue> tests = resolveTests(removedCloneIds);

            // The returned links are treated as the newly created ones: they drive dataset copying
            // and the change history record.
            List<RavenIssueLink> createdIssueLinks = issueLinkService.findLinksTo(issue, tests);
            if (CollectionUtils.isNotEmpty(createdIssueLinks)) {
                // Only the first marker is used. A non-numeric prefix makes Long.valueOf throw,
                // which the catch below wraps.
                Optional<Long> testPlanToClone = findTestPlanToCloneId(testsKeys);
                testPlanToClone.ifPresent(id -> cloneTestPlanTestDatasets(id, createdIssueLinks));
            }
            changeHistoryService.recordAddedLinks(createdIssueLinks, issue, RavenIssueType.TEST);
        } catch (Exception e) {
            logger.error("Error ocurred while creating test issue link", e);
            throw new RuntimeException(e);
        } finally {
            testPlanTypeHolder.remove();
        }
    }

    /**
     * For each new link, finds the source plan's link to the same test and copies its dataset onto
     * the new link in two steps: a copy, then an update with the copied result. Tests the source
     * plan did not link are skipped. Errors are logged without stopping the remaining links.
     */
    private void cloneTestPlanTestDatasets(Long previousTestPlanId, List<RavenIssueLink> createdIssueLinks) {
        createdIssueLinks.forEach(newLink -> {
            Optional<RavenIssueLink> previousIssueLinkOpt = issueLinkManager.safeGetIssueLink(previousTestPlanId, newLink.getTargetIssue(), RavenIssueLinkType.TESTPLAN_TEST);
            if (!previousIssueLinkOpt.isPresent()) {
                return;
            }
            RavenIssueLink previousIssueLink = previousIssueLinkOpt.get();
            ServiceResultBean<DatasetRestBean> clonedDatasetResult = datasetService.copyDatasetBetween(previousIssueLink.getID(),
                    DatasetEntityType.TEST_TP.name(), newLink.getID(), DatasetEntityType.TEST_TP.name());
            if (clonedDatasetResult.hasErrors()) {
                logger.error("Errors occurred while cloning Test Plan Test Link dataset: {}", clonedDatasetResult.getErrorMessages());
                return;
            }

            ServiceResultBean addClonedDatasetResult = datasetService.updateDataset(newLink.getID(), DatasetEntityType.TEST_TP, clonedDatasetResult.getResult());
            if (addClonedDatasetResult.hasErrors()) {
                logger.error("Errors occurred while cloning Test Plan Test Link dataset: {}", addClonedDatasetResult.getErrorCollection());
            }

        });
    }

    /**
     * Strips the suffix and parses the rest, for example "10100_test_plan_to_clone_id" gives
     * 10100L.
     */
    private Optional<Long> findTestPlanToCloneId(Collection<String> testsKeys) {
        return testsKeys.stream()
                .filter(key -> StringUtils.endsWith(key, TEST_PLAN_TO_CLONE_ID))
                .findFirst()
                .map(key -> StringUtils.removeEnd(key, TEST_PLAN_TO_CLONE_ID))
                .map(Long::valueOf);
    }

    private Collection<String> withoutCloneIds(Collection<String> testsKeys) {
        return testsKeys.stream()
                .filter(key -> !StringUtils.endsWith(key, TEST_PLAN_TO_CLONE_ID))
                .collect(Collectors.toSet());
    }

    private boolean isDynamicTestPlan() {
        // True only when the stored type equals DYNAMIC_TP_TYPE; an absent type counts as static.
        return Optional.ofNullable(testPlanTypeHolder.get()).map(type -> type.equals(DYNAMIC_TP_TYPE)).orElse(false);
    }

    private boolean hasTestPlanType() {
        // Tells "no type submitted" apart from an explicit static type, so callers know when to
        // fall back to the stored plan state.
        return Optional.ofNullable(testPlanTypeHolder.get()).isPresent();
    }

    @Override
    public void updateValue(CustomField field, Issue issue, Collection<String> testsKeys) {
        if (!issueTypeService.isTestPlan(issue) || !valueHelper.isEditable()) {
            return;
        }
        if (testsKeys == null) {
            return;
        }

        if (isDynamicTestPlan()) {
            return;
        }

        if (!permissionService.hasEditPermission(issue)) {
            return;
        }

        if (!hasTestPlanType() && dynamicTestPlanService.isDynamicTestPlan(issue.getId())
        ) {
            return;
        }

        // The old value is read through getValueFromIssue, so it is the currently linked test
        // keys.
        Collection<String> oldTests = (Collection<String>) field.getValue(issue);
        // For example, old [T-1, T-2] and new [T-2, T-3] give removed [T-1] and added [T-3].
        Collection<String> removedTests = RavenCollectionUtils.collectionSubtract(oldTests, testsKeys);
        Collection<String> newTests = RavenCollectionUtils.collectionSubtract(testsKeys, oldTests);
        if (CollectionUtils.isNotEmpty(removedTests)) {
            removeTestLinks(issue, removedTests);
        }
        if (CollectionUtils.isNotEmpty(newTests)) {
            addTestLinks(issue, newTests);
        }
    }

    /**
     * Resolves the removed keys to tests and passes them to findLinksFrom for this plan.
     */
    private void removeTestLinks(Issue issue, Collection<String> removedTests) {
        List<Issue> tests = resolveTests(removedTests);
        issueLinkService.findLinksFrom(issue, tests);
    }

    /**
     * Resolves the added keys to tests, test sets included, and passes them to findLinksTo for
     * this plan.
     */
    private void addTestLinks(Issue issue, Collection<String> newTests) {
        List<Issue> tests = resolveTests(newTests);
        issueLinkService.findLinksTo(issue, tests);
    }

    /**
     * Expands each key and keeps only tests, so a test set turns into those of its linked issues
     * that are tests. Duplicates are not removed here.
     */
    private List<Issue> resolveTests(Collection<String> keys) {
        return keys.stream()
                .flatMap(k -> resolveTestsFromKey(k).stream())
                .filter(issueTypeService::isTest)
                .collect(Collectors.toList());
    }

    /**
     * The key is trimmed before lookup. An unknown key or an issue that is neither a test nor a
     * test set yields nothing instead of failing.
     */
    private List<Issue> resolveTestsFromKey(String key) {
        MutableIssue issue = issueManager.getIssueObject(StringUtils.trim(key));
        if (issue == null) {
            return Collections.emptyList();
        } else {
            if (issueTypeService.isTest(issue)) {
                return Collections.singletonList(issue);
            } else {
                if (issueTypeService.isTestSet(issue)) {
                    return issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
                } else {
                    return Collections.emptyList();
                }
            }
        }
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        // Adds the limit data and the issue list for the view only when at least one stored key is
        // a test.
        Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
        Collection<String> testkeys = (Collection<String>) field.getValue(issue);
        if (CollectionUtils.isNotEmpty(testkeys)) {
            List<Issue> issues = testkeys.stream()
                    .<Issue>map(issueManager::getIssueObject)
                    .filter(issueTypeService::isTest)
                    .collect(Collectors.toList());
            if (!issues.isEmpty()) {
                map.put("canAddMore", validatorHelper.hasRoomForTestLink(issue));
                map.put("numberTestsPerTP", validatorHelper.getTestLimit());
                map.put("issues", issues);
            }
        }

        // A null issue, or an id that cannot be resolved, is shown as static.
        if (Optional.ofNullable(issue).map(this::resolveIssueId).map(dynamicTestPlanService::isDynamicTestPlan).orElse(false)) {
            map.put("testPlanType", DYNAMIC_TP_TYPE);
        } else {
            map.put("testPlanType", STATIC_TP_TYPE);
        }

        return map;
    }

    private Long resolveIssueId(Issue issue) {
        // When the issue needs a lookup, the id is taken from the issue reloaded by key. A missing
        // key gives null.
        if (CustomFieldKeys.requiresIssueLookup(issue)) {
            return Optional.ofNullable(issue.getKey())
                    .map(issueManager::getIssueObject)
                    .map(Issue::getId)
                    .orElse(null);
        }
        return issue.getId();
    }

    @Override
    public Collection<String> getValueFromCustomFieldParams(CustomFieldParams customFieldParams) throws FieldValidationException {
        return valueHelper.getValueFromParams(customFieldParams, this::getSingularObjectFromString);
    }

    /**
     * Values containing "RAVEN_IGNORE" are replaced with the issue's current linked tests, found
     * through the "issueIdContext" parameter. A missing, blank, non-numeric or unknown id throws
     * IssueIdNotFoundException. Other values are parsed as issue keys.
     */
    public Object getStringValueFromCustomFieldParams(CustomFieldParams customFieldParams) {
        Collection values = customFieldParams.getValuesForNullKey();
        if (CustomFieldParamsUtils.containsValue(values, "RAVEN_IGNORE")) {
            Issue issue = Optional.ofNullable(customFieldParams.getValuesForKey("issueIdContext"))
                    .filter(CollectionUtils::isNotEmpty)
                    .map(v -> (String) Iterables.getFirst(v, null))
                    .filter(StringUtils::isNotBlank)
                    .flatMap(NumberUtils::toLong)
                    .map(issueManager::getIssueObject)
                    .orElseThrow(() -> new IssueIdNotFoundException("Failed to obtain the Issue ID from edit.vm context."));
            // The result is always a new mutable list, and it is empty if the issue has no value.
            return Optional.ofNullable(getValueFromIssue(customFieldParams.getCustomField(), issue))
                    .map(Lists::newArrayList)
                    .orElseGet(Lists::newArrayList);
        }
        return valueHelper.parseIssueKeys(values);
    }

    @Override
    public Collection<String> getValueFromIssue(CustomField customField, Issue issue) {
        if (issue == null || issue.getId() == null || !issueTypeService.isIssueOfType(issue, RavenIssueType.TESTPLAN)) {
            return Collections.emptyList();
        } else {
            if (dynamicTestPlanService.isDynamicTestPlan(issue.getId())) {
                // Unlike validateTests, a dynamic plan with no filter entry counts as inaccessible
                // here, so its tests read as empty.
                boolean hasFilterAccess = dynamicTestPlanManager.findByTestPlanId(issue.getId())
                        .map(DynamicTestPlanEntry::getFilterId)
                        .map(dynamicTestPlanService::isFilterAccessible)
                        .orElse(false);
                if (!hasFilterAccess) {
                    return Collections.emptyList();
                }
            }
        }

        return getTestKeys(issue);
    }

    @Override
    public Collection<String> getDefaultValue(FieldConfig fieldConfig) {
        return Collections.emptyList();
    }

    @Override
    public void setDefaultValue(FieldConfig fieldConfig, Collection<String> strings) {

    }

    @Override
    public String getChangelogValue(CustomField field, Collection<String> value) {
        boolean dynamicTestPlan = isDynamicTestPlan();
        testPlanTypeHolder.remove();
        if (dynamicTestPlan) {
            return null;
        }

        return value != null ? Joiner.on(' ').join(value) : "";
    }

    // ------------------------------------------------------------------------------------------------- IMPLEMENT (REST)

    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
        // No type information is given to the REST layer.
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(CustomField customField) {
        // Declares the value as a custom JSON array tagged with this type's key and the field's
        // numeric id.
        return JsonTypeBuilder.custom("array", this.getKey(), customField.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField customField, Issue issue, boolean b, FieldLayoutItem fieldLayoutItem) {
        // REST reads apply the same empty-result rules as getValueFromIssue, including hiding
        // dynamic plans whose filter is inaccessible.
        Collection<String> value = getValueFromIssue(customField, issue);
        return new FieldJsonRepresentation(new JsonData(value));
    }

    @Override
    public RestFieldOperationsHandler getRestFieldOperation(CustomField customField) {
        // REST edits are delegated to a separate handler that is given this field and the i18n
        // helper.
        return new TestsRestOperationsHandler(customField, getI18nBean());
    }

    @Override
    public JsonData getJsonDefaultValue(IssueContext issueContext, CustomField customField) {
        // No default value is offered over REST, matching the always-empty getDefaultValue.
        return null;
    }

}
