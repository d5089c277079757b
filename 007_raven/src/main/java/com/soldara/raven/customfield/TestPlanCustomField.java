/*
 * Holds the test plan issue keys of a test execution, but stores them as outward
 * test-execution-to-test-plan issue links rather than as field data. getValueFromIssue reads those
 * links, and createValue and updateValue write them through the link service. An edit first passes
 * through validateFromParams, which checks link permission on keys that differ from the stored
 * ones and checks that each submitted key is a test plan. Validation also sets the calling
 * thread's edit-lock flag, which updateValue later reads on the same thread; this order of calls
 * is required. getVelocityParameters caches the current plan keys in a shared list, and
 * getStringValueFromCustomFieldParams returns that list when the ignore marker is the first
 * submitted value.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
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
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.RavenCollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanCustomField extends AbstractCustomFieldType<Collection<String>, String>
        implements RestAwareCustomFieldType, RestCustomFieldTypeOperations, EditLockable {

    private static final Logger LOG = LoggerFactory.getLogger(TestPlanCustomField.class);

    /**
     * Submitted among the field values to signal that the existing links should stay as they are;
     * when it is present, the permission check on changed keys is skipped.
     */
    private static final String IGNORE_MARKER = "RAVEN_IGNORE";

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkService issueLinkService;
    private final RavenIssueLinkManager issueLinkManager;
    private final PermissionService permissionService;
    /**
     * Edit-lock state of the request's thread, flipped by updateEditableState when the ignore
     * marker is present; updateValue changes links only while it holds true.
     */
    private final ThreadLocal<AtomicBoolean> editableFlag;
    /**
     * There is one list per instance, not per thread, guarded by synchronizing on the list itself.
     * It holds the keys found by the most recent getVelocityParameters call on any thread.
     */
    private final Collection<String> testPlanKeys;

    public TestPlanCustomField(IssueManager issueManager,
                               RavenIssueTypeService issueTypeService,
                               RavenIssueLinkService issueLinkService,
                               RavenIssueLinkManager issueLinkManager,
                               PermissionService permissionService) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkService = issueLinkService;
        this.issueLinkManager = issueLinkManager;
        this.permissionService = permissionService;
        // Each thread's flag starts as true, so updateValue changes links unless validation has
        // set it otherwise.
        this.editableFlag = ThreadLocal.withInitial(() -> new AtomicBoolean(true));
        this.testPlanKeys = new ArrayList<>();
    }

    @Override
    public String getStringFromSingularObject(String s) {
        return s;
    }

    @Override
    public String getSingularObjectFromString(String s) throws FieldValidationException {
        return s;
    }

    @Override
    public Set<Long> remove(CustomField field) {
        // Reports no affected issues and deletes nothing, because the value lives in issue links
        // rather than stored field data.
        return Collections.emptySet();
    }

    @Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config)
    {
        final Collection<String> ids = relevantParams.getValuesForNullKey();
        final CustomField field = config.getCustomField();

        // Only keys that differ between the stored and submitted values are checked for
        // permission, so keeping an unchanged plan never fails this check. The whole check is
        // skipped when the ignore marker is sent.
        if (ids != null && !ids.contains(IGNORE_MARKER)) {
            final List<String> changed = getChangedValues(field, relevantParams);
            for (String id : changed) {
                MutableIssue testPlan = issueManager.getIssueObject(id);
                if (!permissionService.hasIssuePermission(testPlan)) {
                    String message = getI18nBean().getText("common.error.issue.permission", id);
                    errorCollectionToAddTo.addError(field.getId(), message, ErrorCollection.Reason.VALIDATION_FAILED);
                }
            }
        }

        // The empty check comes after the permission check above, which already skips a null
        // collection.
        if (ids == null || ids.isEmpty()) {
            // An empty submission sets the flag back to true so that updateValue can archive the
            // links. The flag is thread-local and outlives a request, so a false left by an
            // earlier request on the same thread would otherwise carry over.
            isEditableThroughEditScreen().set(true);
            return;
        }

        updateEditableState(ids, IGNORE_MARKER);

        // Filtering on String.class drops any entry in the raw parameters that is not a String.
        for (String id : Iterables.filter(ids, String.class)) {
            MutableIssue testPlan = issueManager.getIssueObject(id);
            // Entries that EditLockable.isNotIgnored rejects skip this check. Any other key that
            // resolves to no issue, or to an issue that is not a test plan, adds an error.
            if (EditLockable.isNotIgnored(id) && (null == testPlan || !issueTypeService.isIssueOfType(testPlan, RavenIssueType.TESTPLAN))) {
                String message = getI18nBean().getText("testplan-custom-field.errors.invalid", id);
                errorCollectionToAddTo.addError(field.getId(), message, ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
    }

    private List<String> getChangedValues(final CustomField field, final CustomFieldParams relevantParams)
    {
        // Without an issue id, as when the issue is being created, the method returns an empty
        // list and no permission checks run.
        final String issueId = (String) relevantParams.getFirstValueForKey("com.atlassian.jira.internal.issue_id");

        // without an issue id there are no stored values to compare against
        if (null == issueId || "".equals(issueId)) {
            return new ArrayList<>();
        }

        final Issue issue = issueManager.getIssueObject(Long.parseLong(issueId));
        //noinspection unchecked
        final List<String> oldValues = (List<String>) field.getValue(issue);
        final Collection<String> newValues = relevantParams.getValuesForNullKey();

        // The symmetric difference catches both removed and added keys: old [A, B] and new [B, C]
        // give [A, C], and B is not checked.
        return new ArrayList<>(CollectionUtils.disjunction(oldValues, newValues));
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        final Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);
        final Collection<String> ids = (Collection<String>) field.getValue(issue);
        // The list is cleared first, so an issue with no valid plans leaves it empty instead of
        // holding the previous issue's keys.
        synchronized (this.testPlanKeys) {
            this.testPlanKeys.clear();
        }
        if (ids != null && !ids.isEmpty()) {
            // field values are issue keys, so resolve them to test plan issues
            final List<Issue> testPlans = Lists.newArrayList(
                    Iterables.filter(
                            Iterables.transform(ids, new Function<String, Issue>() {
                                @Nullable
                                @Override
                                public Issue apply(@Nullable String id) {
                                    // Keys that resolve to no issue, or to an issue that is not a
                                    // test plan, map to null and are removed by
                                    // Predicates.notNull.
                                    final MutableIssue issue = issueManager.getIssueObject(id);
                                    if (issue != null && issueTypeService.isIssueOfType(issue, RavenIssueType.TESTPLAN)) {
                                        return issue;
                                    }
                                    return null;
                                }
                            }),
                            Predicates.notNull()));
            if (!testPlans.isEmpty()) {
                // kept so getStringValueFromCustomFieldParams can return them when the ignore marker is sent
                synchronized (this.testPlanKeys) {
                    this.testPlanKeys.clear();
                    this.testPlanKeys.addAll(testPlans.stream().map(Issue::getKey).collect(Collectors.toList()));
                }
                // "issues" is set only when at least one valid test plan was found.
                params.put("issues", testPlans);
            }
        }
        return params;
    }

    @Override
    public void createValue(CustomField field, Issue issue, Collection<String> testPlans) {
        try {
            // A null or empty value creates no links.
            if (CollectionUtils.isEmpty(testPlans)) {
                return;
            }

            // Only issues that pass isTestPlan and canLink are linked; any other key is dropped
            // without an error.
            final List<Issue> plans =
                    testPlans.stream()
                            .map(issueManager::getIssueObject)
                            .filter(issueTypeService::isTestPlan)
                            .filter(permissionService::canLink)
                            .collect(Collectors.toList());
            issueLinkService.restoreLinks(issue, plans);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test issue link", e);
            // The error is logged and rethrown unchecked, so the issue operation fails instead of
            // silently missing links.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateValue(CustomField field, Issue issue, Collection<String> testPlans) {
        try {
            // Updates on issues that are not executions are ignored.
            if (issueTypeService.isExecutionIssue(issue)) {
                // This reads false when validation saw the ignore marker, and the links are then
                // left untouched.
                if (isEditableThroughEditScreen().get()) {
                    if (CollectionUtils.isEmpty(testPlans)) {
                        // Clearing the field archives the existing links rather than deleting
                        // them.
                        issueLinkService.setLinksArchived(issue, true);
                        return;
                    }

                    final Collection<String> currentValue = (Collection<String>) field.getValue(issue);
                    // Both differences are taken against the link-derived value: current [A, B]
                    // and new [B, C] give toRemove [A] and toAdd [C], and B stays untouched.
                    // Removal runs before addition.
                    final Collection<String> toRemove = RavenCollectionUtils.collectionSubtract(currentValue, testPlans);
                    final Collection<String> toAdd = RavenCollectionUtils.collectionSubtract(testPlans, currentValue);

                    if (CollectionUtils.isNotEmpty(toRemove)) {
                        removeTestPlanLinks(issue, toRemove);
                    }
                    if (CollectionUtils.isNotEmpty(toAdd)) {
                        addTestPlanLinks(issue, toAdd);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test issue link", e);
            throw new RuntimeException(e);
        }
    }

    private void addTestPlanLinks(Issue issue, Collection<String> testPlans) {
        // The issue type is not checked here; in an edit, validateFromParams has already rejected
        // non-plan keys. Only missing issues and those that canLink refuses are dropped.
        final List<Issue> plans =
                testPlans.stream()
                        .map(issueManager::getIssueObject)
                        .filter(Objects::nonNull)
                        .filter(permissionService::canLink)
                        .collect(Collectors.toList());
        issueLinkService.restoreLinks(issue, plans);
    }

    private void removeTestPlanLinks(Issue issue, Collection<String> testPlans) {
        final List<Issue> plans =
                testPlans.stream()
                        .map(issueManager::getIssueObject)
                        .filter(Objects::nonNull)
                        .filter(permissionService::canLink)
                        .collect(Collectors.toList());
        // Plans removed from the field are purged, whereas clearing the whole field archives the
        // links.
        issueLinkService.purgeLinks(issue, plans);
    }

    @Override
    public Collection<String> getValueFromCustomFieldParams(CustomFieldParams relevantParams) throws FieldValidationException {
        List<String> ret = new ArrayList<>();
        Collection<String> params = relevantParams.getValuesForNullKey();

        // Null or empty parameters give an empty list, never null.
        if (CustomFieldUtils.isCollectionNotEmpty(params)) {
            for (String param : params) {
                ret.add(getSingularObjectFromString(param));
            }
        }

        return ret;
    }

    @Override
    public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {

        // When the ignore marker comes first, the keys cached by the last getVelocityParameters
        // call are returned instead. A copy is taken under the lock so the caller gets a stable
        // snapshot.
        if (EditLockable.isFirstValue(params.getValuesForNullKey(), IGNORE_MARKER)) {
            synchronized (testPlanKeys) {
                return new ArrayList<>(testPlanKeys);
            }
        }

        return params.getValuesForNullKey();
    }

    @Override
    public Collection<String> getValueFromIssue(final CustomField field, Issue issue) {

        // Only test executions and sub-task test executions have a value: each outward link of
        // this type becomes the linked issue's key. Every other issue, and null, gives an empty
        // list.
        if (issue != null && (issueTypeService.isIssueOfType(issue, RavenIssueType.TESTEXECUTION) ||
                issueTypeService.isIssueOfType(issue, RavenIssueType.SUBTASKTESTEXECUTION))) {
            final Collection<Issue> testPlans = issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
            return Lists.newArrayList(Iterables.transform(testPlans, new Function<Issue, String>() {
                @Override
                public String apply(@Nullable Issue issue) {
                    return issue.getKey();
                }
            }));
        }

        return Collections.emptyList();
    }

    @Override
    public Collection<String> getDefaultValue(FieldConfig fieldConfig) {
        return Collections.emptyList();
    }

    @Override
    public void setDefaultValue(FieldConfig fieldConfig, Collection<String> strings) {
    }

    @Override
    public String getChangelogValue(CustomField cf, Collection<String> testPlans) {
        // Keys are joined with single spaces, so [A-1, A-2] gives "A-1 A-2"; null gives "".
        return testPlans != null ? Joiner.on(' ').join(testPlans) : "";
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(CustomField customField) {
        // "array" matches the list of keys that getJsonFromIssue returns.
        return JsonTypeBuilder.custom("array", getKey(), customField.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean prettyPrint, FieldLayoutItem fieldLayoutItem) {
        final Collection<String> value = getValueFromIssue(field, issue);
        return new FieldJsonRepresentation(new JsonData(value));
    }

    @Override
    public RestFieldOperationsHandler getRestFieldOperation(CustomField field) {
        // REST edits go through TestsRestOperationsHandler, built with this field and the i18n
        // bean.
        return new TestsRestOperationsHandler(field, getI18nBean());
    }

    @Override
    public JsonData getJsonDefaultValue(IssueContext issueCtx, CustomField cf) {
        return null;
    }

    @Override
    public AtomicBoolean isEditableThroughEditScreen() {
        // Returns the calling thread's flag object, created as true on first access; callers
        // change it in place with set.
        return this.editableFlag.get();
    }
}
