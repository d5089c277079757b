/*
 * Implements a Jira custom field for Test issues whose value is the list of keys of test plans
 * linked to the test through inward TESTPLAN_TEST links. The value shown is read from those links
 * on every call, and edits are written back as link changes. On submit, validation runs the shared
 * helper's checks, resolves each key, checks each plan's test capacity and rejects adding or
 * removing dynamic (saved-filter) test plans. On save, createValue links the submitted plans and
 * can copy per-link datasets from a clone source. updateValue diffs the old and new key lists and
 * removes or adds links in batches. getCloneValue and createValue pass the clone source between
 * them as a suffixed marker value.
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
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.exception.IssueIdNotFoundException;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.dynamictestplan.DynamicTestPlanEntry;
import com.soldara.raven.dynamictestplan.DynamicTestPlanManager;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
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
import com.soldara.raven.util.CustomFieldUtil;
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
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each singular value is a plain issue-key string, so the transport form and the stored form are
 * the same.
 */
public class TestTestPlansCustomField extends AbstractCustomFieldType<Collection<String>, String> implements RestAwareCustomFieldType, RestCustomFieldTypeOperations {

    private static final Logger LOG = LoggerFactory.getLogger(TestTestPlansCustomField.class);
    /**
     * Parameter key whose presence marks a submission for an existing issue; its first value is
     * parsed as that issue's numeric id.
     */
    private static final String ISSUE_ID_KEY = "com.atlassian.jira.internal.issue_id";
    /**
     * Suffix of the clone marker value: a source test with id 10200 yields
     * "10200_test_to_clone_id", and findCloneSourceId turns it back into 10200L.
     */
    public static final String TEST_TO_CLONE_ID = "_test_to_clone_id";
    /**
     * Largest number of keys handled per link-service call; 2500 keys run as batches of 1000, 1000
     * and 500.
     */
    private static final int BATCH_SIZE = 1000;

    private final RavenIssueLinkManager issueLinkManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    /**
     * Built in the constructor rather than injected; it does the generic parameter parsing,
     * editability check and target-value check for the TEST to TESTPLAN relation.
     */
    private final CustomFieldValueHelper helper;
    private final RavenIssueLinkService issueLinkService;
    private final I18nHelper i18nHelper;
    private final TestPlanTestValidatorHelper testPlanValidatorHelper;
    /**
     * createValue links plans through this service, while updateValue uses issueLinkService; both
     * have the same type but are separate references.
     */
    private final RavenIssueLinkService issueLinkCloneService;
    private final PermissionService permissionService;
    private final DatasetService datasetService;
    private final RavenConfiguration configuration;

    private final DynamicTestPlanService dynamicTestPlanService;
    private final DynamicTestPlanManager dynamicTestPlanManager;

    public TestTestPlansCustomField(
        final RavenIssueLinkManager issueLinkManager,
        final IssueManager issueManager,
        final RavenIssueTypeService issueTypeService,
        final RavenIssueLinkService issueLinkService,
        final I18nHelper i18nHelper,
        final TestPlanTestValidatorHelper testPlanValidatorHelper,
        final RavenIssueLinkService issueLinkCloneService,
        final PermissionService permissionService,
        final DatasetService datasetService,
        final RavenConfiguration configuration,
        final DynamicTestPlanService dynamicTestPlanService,
        final DynamicTestPlanManager dynamicTestPlanManager
    ) {
        this.issueLinkManager = issueLinkManager;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkService = issueLinkService;
        this.i18nHelper = i18nHelper;
        this.testPlanValidatorHelper = testPlanValidatorHelper;
        this.issueLinkCloneService = issueLinkCloneService;
        this.permissionService = permissionService;
        this.datasetService = datasetService;
        this.configuration = configuration;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.dynamicTestPlanManager = dynamicTestPlanManager;
        // Uses the superclass i18n bean, not the injected i18nHelper that the error texts below
        // use.
        this.helper = new CustomFieldValueHelper(issueManager, issueTypeService, RavenIssueType.TEST, this.getI18nBean(), RavenIssueType.TESTPLAN);
    }

    @Override
    public String getStringFromSingularObject(final String singularObject) {
        return singularObject;
    }

    @Override
    public String getSingularObjectFromString(final String string) throws FieldValidationException {
        return string;
    }

    /**
     * Reports no affected issues on field removal; the value comes from issue links, and this
     * method leaves them alone.
     */
    @Override
    public Set<Long> remove(final CustomField field) {
        return Collections.emptySet();
    }

    @Override
    public void validateFromParams(final CustomFieldParams params, final ErrorCollection collection,
                                   final FieldConfig config) {
        // The helper's checks always run; only the test-plan-specific checks can be skipped by the
        // ignore marker.
        this.helper.validateFromParams(params, collection, config);
        if (shouldValidate(params)) {
            validateTestPlans(params, collection, config);
        }
    }

    /**
     * True when there are no null-key values; false when any of them, in string form, equals
     * "RAVEN_IGNORE", so ["TP-1", "RAVEN_IGNORE"] skips validation.
     */
    private boolean shouldValidate(final CustomFieldParams params) {
        final Collection nullValues = params.getValuesForNullKey();
        if (CollectionUtils.isEmpty(nullValues)) {
            return true;
        }

        return nullValues.stream().noneMatch(value -> StringUtils.equals("RAVEN_IGNORE", value.toString()));
    }

    /**
     * Resolves submitted keys to plans, checks each plan's capacity, then, for existing issues
     * only, rejects any change to dynamic plans.
     */
    private void validateTestPlans(final CustomFieldParams params, final ErrorCollection collection, final FieldConfig config) {
        final Collection nullValues = params.getValuesForNullKey();
        if (CollectionUtils.isEmpty(nullValues)) {
            return;
        }
        final CustomField field = config.getCustomField();
        // Blank or unknown keys add field errors inside resolveTestPlan; keys the helper rejects
        // drop out with no error, so only resolvable plans reach the checks below.
        final List<Issue> addedTestPlans = ((Collection<?>) nullValues).stream()
                .map(testPlan -> resolveTestPlan(collection, field, testPlan))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        addedTestPlans.forEach(testPlan -> validateIssueForField(collection, params, field, testPlan));

        // Without an issue id there are no current links to compare against, so the dynamic-plan
        // check is skipped.
        final Collection params2 = params.getValuesForKey(ISSUE_ID_KEY);
        if (params2 == null) {
            return;
        }

        // The symmetric difference of the currently linked plans and the submitted plans is
        // exactly the plans being added or removed; linked {TP-1, TP-2} and submitted {TP-2, TP-3}
        // give {TP-1, TP-3}. Only the first id value is used. Current links to dynamic plans with
        // an inaccessible filter are filtered out first, because getValueFromIssue hides them from
        // the submitted list; keeping them here would count them as removals.
        final List<String> unsupportedDynamicTestPlans = ((Collection<Issue>) CollectionUtils.disjunction(
                Optional.of(params2)
                        .map(List.class::cast)
                        .map(ids -> ids.get(0))
                        .map(String.class::cast)
                        .map(Long::valueOf)
                        .map(id -> issueLinkManager.getInwardIssueLinks(issueManager.getIssueObject(id), RavenIssueLinkType.TESTPLAN_TEST))
                        .map(this::filterAllowedIssues)
                        .orElse(Collections.emptyList()),
                addedTestPlans))
                .stream()
                .filter(testPlan -> dynamicTestPlanService.isDynamicTestPlan(testPlan.getId()))
                .map(testPlan -> testPlan.getKey())
                .collect(Collectors.toList());

        // One field error lists every offending key, not one error per plan.
        if (!unsupportedDynamicTestPlans.isEmpty()) {
            LOG.debug("Can not add or remove Test Plans with a configured saved filter: {}", String.join(", ", unsupportedDynamicTestPlans));
            collection.addError(field.getId(), buildDynamicPlanError(unsupportedDynamicTestPlans));
        }
    }

    private String buildDynamicPlanError(final List<String> issueKeys) {
        return i18nHelper.getText(
                "test-custom-field.errors.dynamic-test-plans",
                MessageUtils.getListErrorMessage(issueKeys, 3));
    }

    /**
     * Keeps only the plans that isAllowedTestPlan accepts, in input order.
     */
    private List<Issue> filterAllowedIssues(final List<Issue> issues) {
        return issues.stream()
                .filter(this::isAllowedTestPlan)
                .collect(Collectors.toList());
    }

    /**
     * A plan with no dynamic entry is allowed. A dynamic plan is allowed only when
     * dynamicTestPlanService reports its saved filter as accessible.
     */
    private boolean isAllowedTestPlan(final Issue issue) {
        return dynamicTestPlanManager.findByTestPlanId(issue.getId())
                .map(DynamicTestPlanEntry::getFilterId)
                .map(dynamicTestPlanService::isFilterAccessible)
                .orElse(true);
    }

    /**
     * An update gets the id-aware check, which tolerates a full plan already linked to this issue.
     * A create gets a plain capacity check.
     */
    private void validateIssueForField(final ErrorCollection collection, final CustomFieldParams params, final CustomField field,
                                       final Issue testPlan) {
        // If we have the issue ID, then it might be an update.
        if (params.containsKey(ISSUE_ID_KEY)) {
            validateIssueId(collection, params, testPlan, field.getId());
            return;
        }

        if (!this.testPlanValidatorHelper.hasRoomForTestLink(testPlan)) {
            collection.addError(field.getId(),
                    this.i18nHelper.getText("test-plan-max-number-tests-per-testplan-exceed",
                            this.testPlanValidatorHelper.getTestLimit()),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private void validateIssueId(final ErrorCollection collection, final CustomFieldParams params, final Issue issue, final String fieldId) {
        // Despite the local name, this is the edited issue's id taken from ISSUE_ID_KEY, not a
        // plan id.
        final String fileId = (String)Iterables.get(params.getValuesForKey(ISSUE_ID_KEY), 0);
        // isNumeric accepts digits only, so "-5" and "1.0" are rejected. These errors go to the
        // general message list, not to the field.
        if (StringUtils.isBlank(fileId) || !StringUtils.isNumeric(fileId)) {
            collection.addErrorMessage(this.i18nHelper.getText("test-custom-field.errors.invalid.id", fileId));
            return;
        }

        final long testPlanId = Long.parseLong(fileId);
        final Issue foundIssueById = this.issueManager.getIssueObject(Long.valueOf(testPlanId));
        if (Objects.isNull(foundIssueById)) {
            collection.addErrorMessage(this.i18nHelper.getText("test-custom-field.errors.invalid.id", fileId));
            return;
        }

        // A full plan fails only if isTestLinked says the issue with this id is not already linked
        // to it, so resubmitting an existing link still passes.
        if (!this.testPlanValidatorHelper.hasRoomForTestLink(issue)
                && !this.testPlanValidatorHelper.isTestLinked(foundIssueById.getId(), issue.getId())) {
            collection.addError(fieldId, this.i18nHelper.getText("test-plan-max-number-tests-per-testplan-exceed",
                    this.testPlanValidatorHelper.getTestLimit()), ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    /**
     * Returns the plan for one submitted value, or empty after adding an error or when the helper
     * rejects the value.
     */
    private Optional<Issue> resolveTestPlan(final ErrorCollection collection, final CustomField field, final Object testPlan) {
        // A null entry becomes the text "null", which is not blank and goes on to the helper and
        // the lookup.
        final String key = String.valueOf(testPlan);
        // Validate that the inserted value is not blank in the parameters
        if (StringUtils.isBlank(key)) {
            collection.addError(field.getId(),
                    this.i18nHelper.getText("testplan-custom-field.errors.invalid", key),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return Optional.empty();
        }
        // Skip values rejected by the helper
        if (!this.helper.isValidTargetValue(key)) {
            return Optional.empty();
        }
        // Validate if the issue exists
        final MutableIssue foundIssueByKey = this.issueManager.getIssueObject(key);
        if (Objects.isNull(foundIssueByKey)) {
            collection.addError(field.getId(),
                    this.i18nHelper.getText("testplan-custom-field.errors.invalid", key),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return Optional.empty();
        }

        return Optional.of(foundIssueByKey);
    }

    @Override
    @Nullable
    public Collection<String> getCloneValue(final CustomField field, final Issue originalIssue, final Optional<Boolean> includeLinks) {
        if (!this.configuration.isCloneTestPlanLinksEnabled()) {
            return Collections.emptyList();
        }
        if (!includeLinks.orElse(Boolean.TRUE)) {
            return null;
        }
        final List<String> testPlanKeys = getTestPlanKeys(originalIssue);
        // With no linked plans no marker is added, since there would be no links to copy datasets
        // for.
        if (CollectionUtils.isEmpty(testPlanKeys)) {
            return testPlanKeys;
        }
        testPlanKeys.add(originalIssue.getId() + TEST_TO_CLONE_ID);
        return testPlanKeys;
    }

    /**
     * Keys of every plan linked to the issue, with no dynamic-filter filtering, unlike
     * getValueFromIssue.
     */
    private List<String> getTestPlanKeys(final Issue originalIssue) {
        return this.issueLinkManager.getInwardIssueLinks(originalIssue, RavenIssueLinkType.TESTPLAN_TEST)
                .stream()
                .map(Issue::getKey)
                .collect(Collectors.toList());
    }

    @Override
    public void createValue(final CustomField field, final Issue issue, final Collection<String> values) {
        try {
            if (!CollectionUtils.isEmpty(values)) {
                // Drops markers and duplicates, trims each key, then keeps only existing test
                // plans that the current user can browse.
                final List<Issue> issues = removeCloneMarkers(values).stream()
                        .map(String::trim)
                        .map(issueManager::getIssueObject)
                        .filter(Objects::nonNull)
                        .filter(this.issueTypeService::isTestPlan)
                        .filter(this.permissionService::canBrowseIssue)
                        .collect(Collectors.toList());

                final List<RavenIssueLink> issueLinks = this.issueLinkCloneService.createLinksFor(issue, issues);

                // Dataset copying needs at least one new link and a marker; without a marker the
                // links are created and nothing else happens.
                if (CollectionUtils.isNotEmpty(issueLinks)) {
                    findCloneSourceId(values)
                            .ifPresent(cloneSourceId -> cloneTestPlanDatasets(cloneSourceId, issueLinks));
                }
            }
        } catch (final Exception e) {
            LOG.error("Error ocurred while creating test issue link", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * For each new link, finds the link between the same plan and the clone source test, exports
     * its dataset and writes it onto the new link. A failure on one link is logged and skipped,
     * and the loop goes on with the rest.
     */
    private void cloneTestPlanDatasets(final Long cloneSourceTestId, final List<RavenIssueLink> issueLinks) {
        issueLinks.forEach(clonedIssureLink -> {
            final Optional<RavenIssueLink> sourceIssueLink = issueLinkManager
                    .safeGetIssueLink(
                            Long.valueOf(clonedIssureLink.getSourceIssue()),
                            cloneSourceTestId,
                            RavenIssueLinkType.TESTPLAN_TEST);

            // The source test is not linked to this plan, so there is no dataset to copy.
            if (!sourceIssueLink.isPresent()) return;

            final ServiceResultBean exportResult = this.datasetService.copyDatasetBetween(
                    sourceIssueLink.get().getID(),
                    DatasetEntityType.TEST_TP.name(),
                    clonedIssureLink.getID(),
                    DatasetEntityType.TEST_TP.name());

            if (exportResult.hasErrors()) {
                LOG.error("Errors occurred while cloning Test Plan Test Link dataset: {}", exportResult.getErrorMessages());
                return;
            }

            // The copy result is taken to hold a DatasetRestBean; it is stored against the new
            // link as a TEST_TP dataset.
            final ServiceResultBean cloneResult = this.datasetService.updateDataset(
                    clonedIssureLink.getID(),
                    DatasetEntityType.TEST_TP,
                    (DatasetRestBean) exportResult.getResult());

            if (cloneResult.hasErrors()) {
                LOG.error("Errors occurred while cloning Test Plan Test Link dataset: {}", cloneResult.getErrorCollection());
                return;
            }
        });
    }

    /**
     * Only the first marker found is used; its id prefix is parsed as a Long.
     */
    private Optional<Long> findCloneSourceId(final Collection<String> values) {
        return values.stream()
                .filter(value -> StringUtils.endsWith(value, TEST_TO_CLONE_ID))
                .findFirst()
                .map(value -> StringUtils.removeEnd(value, TEST_TO_CLONE_ID))
                .map(Long::valueOf);
    }

    /**
     * Collecting to a set removes duplicate keys and does not keep their order.
     */
    private Collection<String> removeCloneMarkers(final Collection<String> values) {
        return values.stream()
                .filter(value -> !StringUtils.endsWith(value, TEST_TO_CLONE_ID))
                .collect(Collectors.toSet());
    }

    @Override
    public void updateValue(final CustomField field, final Issue previousIssue, final Collection<String> updatedValue) {
        if (previousIssue == null || !this.issueTypeService.isIssueOfType(previousIssue, RavenIssueType.TEST) || !this.helper.isEditable()
                || updatedValue == null) {
            return;
        }
        // A null stored value counts as no plans, so every updated key becomes an addition.
        final Collection<String> previousValue = Optional.ofNullable((Collection<String>) field.getValue(previousIssue))
                .orElse(Collections.emptyList());

        // Removals are looked up and mapped to each issue's current key before unlinking.
        final Collection<String> toRemove = RavenCollectionUtils.collectionSubtract(previousValue, updatedValue).stream()
                .map(issueManager::getIssueObject)
                .map(Issue::getKey)
                .collect(Collectors.toList());

        final Collection<String> toAdd = RavenCollectionUtils.collectionSubtract(updatedValue, previousValue);

        // Removals run before additions.
        if (CollectionUtils.isNotEmpty(toRemove)) {
            removeTestPlans(previousIssue, toRemove);
        }
        if (CollectionUtils.isNotEmpty(toAdd)) {
            addTestPlans(previousIssue, toAdd);
        }
    }

    private void removeTestPlans(final Issue previousIssue, final Collection<String> toRemove) {
        processInBatches(toRemove, testPlans -> this.issueLinkService.removeLinkedIssues(previousIssue, testPlans));
    }

    private void addTestPlans(final Issue previousIssue, final Collection<String> toAdd) {
        processInBatches(toAdd, testPlans -> this.issueLinkService.createLinksFor(previousIssue, testPlans));
    }

    /**
     * Splits keys into lists of up to BATCH_SIZE; each list is resolved to issues, narrowed to
     * browsable ones, then passed to the link operation as one call.
     */
    private void processInBatches(final Collection<String> ids,
            final Consumer<Collection<Issue>> process) {
        StreamSupport.stream(Iterables.partition(ids, BATCH_SIZE).spliterator(), false)
                .map(this::resolveIssues)
                .map(this::filterAllowedIssueSet)
                .forEach(process::consume);
    }

    private Set<Issue> filterAllowedIssueSet(final Set<Issue> issues) {
        return issues.stream()
                .filter(this.permissionService::canBrowseIssue)
                .collect(Collectors.toSet());
    }

    /**
     * Unknown keys are dropped and duplicates collapse because the result is a set.
     */
    private Set<Issue> resolveIssues(final Collection<String> ids) {
        return ids.stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
        final Map<String, Object> parameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // This uses the local isExternalClone, while resolveCloneSource asks CustomFieldKeys; the
        // two checks are separate.
        if (isExternalClone(issue) && !this.configuration.isCloneTestPlanLinksEnabled()) {
            LOG.debug("It is an external clone and the test plan links should not be maintained.");
            parameters.put("addSelectedTestPlans", false);
            return parameters;
        }

        parameters.put("addSelectedTestPlans", true);
        parameters.put("testPlanFilterCustomFieldId", CustomFieldUtil
                .getStoredCustomFieldId(CustomFieldKey.TEST_PLAN_FILTER).replace("customfield_", ""));
        final Collection<String> testPlans = getTestPlanValues(issue, field);
        if (CollectionUtils.isEmpty(testPlans)) {
            return parameters;
        }
        // Only values that resolve to test plans reach the template.
        final List<Issue> jiraIssues = testPlans.stream()
                .map(issueManager::getIssueObject)
                .filter(this.issueTypeService::isTestPlan)
                .collect(Collectors.toList());
        parameters.put("issues", jiraIssues);

        return parameters;
    }

    /**
     * For an external clone the plans come from the source issue's links, with dynamic plans left
     * out. Otherwise the field's own value is used.
     */
    private Collection<String> getTestPlanValues(final Issue issue, final CustomField field) {
        if (isExternalClone(issue)) {
            final Optional<Issue> realIssue = resolveCloneSource(issue);
            if (!realIssue.isPresent()) return Collections.emptyList();
            LOG.debug("It is an external clone, so the dynamic test plans will not be shown in the dialog");
            return issueLinkManager.getInwardIssueLinks(realIssue.get(), RavenIssueLinkType.TESTPLAN_TEST)
                    .stream()
                    .filter(testPlan -> !dynamicTestPlanService.isDynamicTestPlan(testPlan.getId()))
                    .map(Issue::getKey)
                    .collect(Collectors.toList());
        }

        return (Collection<String>) field.getValue(issue);
    }

    private boolean isExternalClone(final Issue issue) {
        // An issue object that has a key but no id.
        return issue != null && issue.getId() == null && issue.getKey() !=null;
    }

    @Override
    public Collection<String> getValueFromCustomFieldParams(final CustomFieldParams params) throws FieldValidationException {
        return this.helper.getValueFromParams(params, this::getSingularObjectFromString);
    }

    @Override
    public Object getStringValueFromCustomFieldParams(final CustomFieldParams params) {
        // When the first null-key value is the ignore marker, the form value is replaced by the
        // issue's current value, found through the issueIdContext parameter. A missing, blank,
        // non-numeric or unknown id throws IssueIdNotFoundException. The result is always a new
        // mutable list, empty when there is no value.
        final Collection nullValues = params.getValuesForNullKey();

        if (EditLockable.isFirstValue(nullValues, "RAVEN_IGNORE")) {
            final Issue issue = Optional.ofNullable(params.getValuesForKey("issueIdContext"))
                    .filter(CollectionUtils::isNotEmpty) //check collection not empty
                    .map(collection -> (String) Iterables.getFirst(collection, null)) //get first element
                    .filter(StringUtils::isNotBlank) //check element not empty
                    .flatMap(NumberUtils::toLong) //check if element is valid number
                    .map(issueManager::getIssueObject) // get valid issue object
                    .orElseThrow(() -> new IssueIdNotFoundException("Failed to obtain the Issue ID from edit.vm context."));

            return Optional.ofNullable(getValueFromIssue(params.getCustomField(), issue))
                    .map(Lists::newArrayList)
                    .orElseGet(Lists::newArrayList);
        } else
            return this.helper.getStringValue(nullValues);

    }

    @Override
    public Collection<String> getValueFromIssue(final CustomField field, final Issue issue) {
        if (!this.issueTypeService.isTest(issue)) {
            return Collections.emptyList();
        }

        final Optional<Issue> realIssue = resolveCloneSource(issue);
        if (!realIssue.isPresent() || realIssue.get().getId() == null) {
            return Collections.emptyList();
        }

        return this.issueLinkManager.getInwardIssueLinks(realIssue.get(), RavenIssueLinkType.TESTPLAN_TEST)
                .stream()
                .filter(this::isAllowedTestPlan)
                .map(Issue::getKey)
                .collect(Collectors.toList());
    }

    /**
     * When CustomFieldKeys reports an external clone, the stored issue with the same key is looked
     * up; an unknown key yields empty. Any other issue is returned as is, and null yields empty.
     */
    private Optional<Issue> resolveCloneSource(final Issue issue) {
        if (CustomFieldKeys.isExternalClone(issue)) {
            return Optional.ofNullable(issue.getKey()).map(issueManager::getIssueObject);
        }
        return Optional.ofNullable(issue);
    }

    @Override
    public Collection<String> getDefaultValue(final FieldConfig fieldConfig) {
        return Collections.emptyList();
    }

    @Override
    public void setDefaultValue(final FieldConfig fieldConfig, final Collection<String> strings) {
        // Not used
    }

    @Override
    public String getChangelogValue(final CustomField field, final Collection<String> value) {
        // Keys are joined by single spaces, so ["TP-1", "TP-2"] becomes "TP-1 TP-2"; a null value
        // gives an empty string.
        return value != null ? Joiner.on(' ').join(value) : StringUtils.EMPTY;
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(final FieldTypeInfoContext context) {
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(CustomField field) {
        // The REST schema declares an array-typed custom field keyed by this type's key and the
        // field's numeric id.
        return JsonTypeBuilder.custom("array", getKey(), field.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(
            final CustomField field,
            final Issue issue,
            final boolean renderedVersionRequested,
            final FieldLayoutItem fieldLayoutItem) {
        // REST output uses the same link-derived value as getValueFromIssue, so hidden dynamic
        // plans are absent here too.
        final Collection<String> fieldValue = getValueFromIssue(field, issue);
        return new FieldJsonRepresentation(new JsonData(fieldValue));
    }

    @Override
    public RestFieldOperationsHandler getRestFieldOperation(final CustomField customField) {
        // A new operations handler is built for each call, bound to the given field and the
        // superclass i18n bean.
        return new TestsRestOperationsHandler(customField, getI18nBean());
    }

    @Override
    public JsonData getJsonDefaultValue(final IssueContext context, final CustomField customField) {
        // There is no REST default value; null is returned.
        return null;
    }
}
