/*
 * Lets a pre-condition issue list the test issues it applies to, keeping the list as issue links
 * instead of stored field values. Reads rebuild the keys from inward pre-condition links whose
 * recorded test version matches each test's current version, and updates link and unlink only the
 * difference between the old and new keys. Validation checks each submitted key against the
 * selected pre-condition kind and sets a per-thread editable flag that updateValue on the same
 * thread reads later. Rendering caches the linked test keys in a list shared across threads, which
 * parsing returns when the form submits the marker first.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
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
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenCollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreConditionTestCustomField extends AbstractCustomFieldType<Collection<String>, String>
        implements RestAwareCustomFieldType, RestCustomFieldTypeOperations, EditLockable {

    private static final Logger LOG = LoggerFactory.getLogger(PreConditionTestCustomField.class);

    /**
     * Marker submitted in place of issue keys: when it comes first, parsing returns the cached
     * keys or skips it, and validation passes it to updateEditableState.
     */
    private static final String RAVEN_PRECONDITION_PREFIX = "RAVEN_PRECONDITION:";
    /**
     * Jira-internal parameter key whose first value is the numeric project id that validation
     * needs to look up pre-condition type options.
     */
    private static final String PROJECT_ID_KEY = "com.atlassian.jira.internal.project_id";

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueLinkService issueLinkService;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenCustomFieldValueProvider kindValueProvider;
    private final OptionsManager optionsManager;
    private final ThreadLocal<AtomicBoolean> editableThroughEditScreen;
    /**
     * Keys of the test issues found by the most recent getVelocityParameters call on any thread; a
     * single list shared by all threads, with every access synchronized on the list itself.
     */
    private final Collection<String> linkedIssueKeys;
    private final PermissionService permissionService;
    private final TestVersionManager testVersionManager;

    public PreConditionTestCustomField(RavenIssueLinkManager issueLinkManager,
                                       RavenIssueLinkService issueLinkService,
                                       IssueManager issueManager,
                                       RavenIssueTypeService issueTypeService,
                                       RavenCustomFieldValueProvider kindValueProvider,
                                       OptionsManager optionsManager, PermissionService permissionService, TestVersionManager testVersionManager) {
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.kindValueProvider = kindValueProvider;
        this.optionsManager = optionsManager;
        this.permissionService = permissionService;
        this.testVersionManager = testVersionManager;
        // Starts editable on each thread; a request's validation can flip it based on the submitted
        // marker, and only the same request's update reads it.
        editableThroughEditScreen = ThreadLocal.withInitial(() -> new AtomicBoolean(true));
        linkedIssueKeys = new ArrayList<>();
    }


    @Override
    public void createValue(final CustomField customField, final Issue issue, final Collection<String> tests) {
        // Null or empty input links nothing; resolved issues that are not tests, or that the
        // current user cannot edit, are dropped, and any failure is logged and rethrown wrapped in
        // a RuntimeException.
        try {
            if (CollectionUtils.isEmpty(tests)) {
                return;
            }

            List<Issue> toBeLinked = tests.stream()
                    .map(issueManager::getIssueObject)
                    .filter(issueTypeService::isTest)
                    .filter(permissionService::canEditIssue)
                    .collect(Collectors.toList());

            issueLinkService.createLinksToIssue(toBeLinked, issue);
        } catch (Exception e) {
            LOG.error("Error ocurred while creating test issue link", e);
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
        final Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // field.getValue reads through this type's getValueFromIssue, so these keys are rebuilt
        // from links and are empty for non-pre-conditions.
        final Collection<String> issueKeys = (Collection<String>) field.getValue(issue);
        synchronized (linkedIssueKeys) {
            linkedIssueKeys.clear();
        }
        if (issueKeys == null || issueKeys.isEmpty())  {
            return map;
        }

        // Each key is kept only if its issue exists and is of the TEST issue type; the rest become
        // null and are filtered out, keeping input order.
        final List<Issue> linkedTests = Lists.newArrayList(Iterables.filter(Iterables.transform(issueKeys, new Function<String, Issue>() {
            @Nullable
            @Override
            public Issue apply(@Nullable String issueKey) {
                MutableIssue linkedIssue = issueManager.getIssueObject(issueKey);
                if (linkedIssue != null && issueTypeService.isIssueOfType(linkedIssue, RavenIssueType.TEST)) {
                    return linkedIssue;
                }
                return null;
            }
        }), Predicates.notNull()));

        // The cache was cleared above, so an issue without linked tests leaves it empty.
        if (!linkedTests.isEmpty()) {
            synchronized (linkedIssueKeys) {
                // Cleared again inside the lock so that a render on another thread between the two
                // blocks cannot leave its keys mixed in.
                linkedIssueKeys.clear();
                linkedIssueKeys.addAll(linkedTests.stream().map(Issue::getKey).collect(Collectors.toList()));
            }
            map.put("issues", linkedTests);
        }
        return map;
    }

    @Override
    public String getChangelogValue(final CustomField field, final Collection<String> testIssueKeys) {
        // Keys are joined with single spaces, so [T-1, T-2] becomes "T-1 T-2"; null gives an empty
        // string.
        return testIssueKeys != null ? Joiner.on(' ').join(testIssueKeys) : "";
    }

    @Override
    public Collection<String> getDefaultValue(final FieldConfig fieldConfig) {
        return Collections.emptyList();
    }

    @Override
    public String getSingularObjectFromString(final String string) throws FieldValidationException {
        return string;
    }

    @Override
    public String getStringFromSingularObject(final String stringFromSingularObject) {
        return stringFromSingularObject;
    }

    @Override
    public Object getStringValueFromCustomFieldParams(final CustomFieldParams parameters) {
        // Reads the values submitted without a parameter key; EditLockable.isFirstValue decides
        // whether the first of them is the marker.
        final Collection<?> unknownValue = parameters.getValuesForNullKey();
        if (EditLockable.isFirstValue(unknownValue, RAVEN_PRECONDITION_PREFIX)) {
            synchronized (linkedIssueKeys) {
                // Returns a copy, so later renders that clear the shared list do not change the
                // result.
                return new ArrayList<>(linkedIssueKeys);
            }
        }
        if (CollectionUtils.isEmpty(unknownValue)) {
            return Collections.emptyList();
        }
        // Non-String values are ignored, and each remaining value is kept whole only if it
        // resolves to an existing issue; unlike getValueFromCustomFieldParams, nothing is split on
        // commas.
        final List<String> stringValue = Lists.newArrayList(Iterables.filter(unknownValue, String.class));
        final List<String> cleanedValue = new ArrayList<>();
        for (String key : stringValue) {
            if (issueManager.getIssueObject(key) != null) {
                cleanedValue.add(key);
            }
        }
        return cleanedValue;
    }

    @Override
    public Collection<String> getValueFromCustomFieldParams(final CustomFieldParams customFieldParams) throws FieldValidationException {
        final List<String> preconditionKeys = new ArrayList<>();
        Collection<String> preconditionKeysCollection = customFieldParams.getAllValues();
        // Values run in order: the first is skipped if it starts with the marker, and every other
        // one is split on commas, trimmed, and kept when the issue exists. For
        // ["RAVEN_PRECONDITION:", "T-1, T-2"] the result is [T-1, T-2] if both exist, and
        // duplicates are kept.
        if (CustomFieldUtils.isCollectionNotEmpty(preconditionKeysCollection)) {
            Iterator<String> itr = preconditionKeysCollection.iterator();
            String idsAsString = itr.next();
            if (!idsAsString.startsWith(RAVEN_PRECONDITION_PREFIX)) {
                final List<String> ids = Arrays.asList(getSingularObjectFromString(idsAsString).split(","));
                for (String id : ids) {
                    if (issueManager.getIssueObject(id.trim()) != null) {
                        preconditionKeys.add(id.trim());
                    }
                }
            }
            while (itr.hasNext()) {
                idsAsString = itr.next();
                final List<String> ids = Arrays.asList(getSingularObjectFromString(idsAsString).split(","));
                for (String id : ids) {
                    if (issueManager.getIssueObject(id.trim()) != null) {
                        preconditionKeys.add(id.trim());
                    }
                }
            }

        }
        return preconditionKeys;
    }

    @Override
    public Collection<String> getValueFromIssue(final CustomField field, final Issue issue) {
        // Non-pre-condition issues and issues without a key read as an empty list rather than
        // null.
        if (!isPreCondition(issue)) {
            return Collections.emptyList();
        }

        if (issue == null || issue.getKey() == null) {
            return Collections.emptyList();
        }

        // Links whose recorded test version differs from their source's current version are left
        // out, and sources that no longer resolve to an issue are dropped; the rest give the
        // source keys in link order.
        Collection<TestPreCondLink> preCondLinks = issueLinkManager.getInwardTestPreCondLinks(issue);
        return preCondLinks.stream()
                    .filter(this::isLinkedToTestVersion)
                    .map(TestPreCondLink::getSourceIssue)
                    .map(issueManager::getIssueObject)
                    .filter(Objects::nonNull)
                    .map(Issue::getKey)
                    .collect(Collectors.toList());
    }

    private boolean isLinkedToTestVersion(TestPreCondLink preCondLink) {
        // Objects.equals makes a null current version match a link with a null version id. With
        // current version 3 and link version 2, the link is hidden.
        Integer versionId = testVersionManager.getCurrentVersionId(preCondLink.getSourceIssue());
        return Objects.equals(versionId, preCondLink.getTestVersionId());
    }

    private boolean isPreCondition(Issue issue) {
        return issueTypeService.isPreCondition(issue);
    }

    @Override
    public Set<Long> remove(final CustomField field) {
        return Collections.emptySet();
    }

    @Override
    public void setDefaultValue(final FieldConfig fieldConfig, final Collection<String> somethingMore) {
        //no need to set default values
    }

    @Override
    public void updateValue(final CustomField customField, final Issue issue, final Collection<String> newIssueKeys) {
        // Skipped for non-pre-conditions and when this thread's flag, set by validateFromParams,
        // is false; in either case nothing is linked or unlinked.
        if (!isPreCondition(issue) || !isEditableThroughEditScreen().get()) {
            return;
        }

        @SuppressWarnings("unchecked")
        final Collection<String> oldIssueKeys = (Collection<String>) customField.getValue(issue);
        // Unlinks use old minus new and links use new minus old, so old [T-1, T-2] and new [T-2,
        // T-3] unlink T-1 and link T-3 while leaving T-2 untouched; unlinking runs first.
        final Collection<String> issuesToUnlink = RavenCollectionUtils.collectionSubtract(oldIssueKeys, newIssueKeys);
        final Collection<String> issuesToLink = RavenCollectionUtils.collectionSubtract(newIssueKeys, oldIssueKeys);

        if (CollectionUtils.isNotEmpty(issuesToUnlink)) {
            unlinkTestIssues(issue, issuesToUnlink);
        }

        if(CollectionUtils.isNotEmpty(issuesToLink)) {
            linkTestIssues(issue, issuesToLink);
        }
    }

    private void linkTestIssues(Issue issue, Collection<String> issuesToLink) {
        // Only issues the current user can edit are passed on, and this path does not filter by
        // issue type.
        List<Issue> linkedIssues = issuesToLink.stream()
                .map(issueManager::getIssueObject)
                .filter(permissionService::canEditIssue)
                .collect(Collectors.toList());

        issueLinkService.createLinksToIssue(linkedIssues, issue);
    }

    private void unlinkTestIssues(Issue issue, Collection<String> issuesToUnlink) {
        // Uses the same edit-permission filter as linking; the surviving issues go to
        // issueLinkService.moveLinks together with this pre-condition.
        List<Issue> linkedIssues = issuesToUnlink.stream()
                .map(issueManager::getIssueObject)
                .filter(permissionService::canEditIssue)
                .collect(Collectors.toList());

        issueLinkService.moveLinks(issue, linkedIssues);
    }

    private Optional<Option> findPreConditionOption(String optionKey, Long projectId) {
        // Any missing piece, whether the type field, the PRECONDITION issue type or its options,
        // yields empty; only the missing field is logged.
        final CustomField pcTypeField = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TYPE);
        if (pcTypeField == null) {
            LOG.error("Could not retrieve PreCondition type custom field");
            return Optional.empty();
        }
        return issueTypeService.safeGetIssueType(RavenIssueType.PRECONDITION)
                .map(preCondition -> Optional.ofNullable(getOptions(pcTypeField.getRelevantConfig(new IssueContextImpl(projectId, preCondition.getId())))))
                .orElse(Optional.empty())
                .flatMap(options -> options.stream()
                        .filter(Objects::nonNull)
                        .filter(option -> StringUtils.equals(option.getValue(), optionKey))
                        .findFirst()
                );
    }

    private Options getOptions(FieldConfig fieldConfig) {
        return optionsManager.getOptions(fieldConfig);
    }

    private Optional<TestType> findPreConditionKind(String optionKey, Long projectId) {
        // The matched option's id is converted by TestType.forValue, so the kind depends on the
        // option id, not on its display value.
        return findPreConditionOption(optionKey, projectId).map(Option::getOptionId).map(TestType::forValue);
    }


    private Set<String> collectSelectedKeys(CustomFieldParams params, Long projectId) {
        // Needs at least one String value, because taking the first element of an empty iterable
        // throws NoSuchElementException.
        Iterable<String> keys = Iterables.filter(params.getValuesForNullKey(), String.class);

        // the first value may be the pre-condition type option instead of an issue key
        String firstKey = keys.iterator().next();
        // Collected into a set, so duplicate entries collapse and order is lost.
        Set<String> issueKeys = Sets.newHashSet(keys);
        findPreConditionOption(firstKey, projectId).ifPresent(keyName -> issueKeys.remove(firstKey));

        return issueKeys;
    }

    @Override
    public void validateFromParams(final CustomFieldParams relevantParams, final ErrorCollection errorCollectionToAddTo, final FieldConfig config) {
        final Collection unknownValue = relevantParams.getValuesForNullKey();

        // When nothing is submitted, the thread's flag resets to editable and no errors are
        // reported.
        if (unknownValue == null || unknownValue.isEmpty()) {
            isEditableThroughEditScreen().set(true);
            return;
        }

        updateEditableState(unknownValue, RAVEN_PRECONDITION_PREFIX);

        // Without a project id no type options can be looked up, so validation logs and stops with
        // no errors added, after the editable state has already been updated.
        Optional<Long> projectId = Optional.ofNullable(relevantParams.getFirstValueForKey(PROJECT_ID_KEY))
                .map(String::valueOf)
                .map(Long::parseLong);

        if (!projectId.isPresent()) {
            LOG.error("Could not retrieve project id from custom field parameters in PreConditionTestCustomField");
            return;
        }

        Set<String> issueKeys = collectSelectedKeys(relevantParams, projectId.get());
        // The first raw value doubles as the reference: when it names a type option, its kind
        // becomes referenceType, which linked tests must match; otherwise referenceType is empty
        // and kinds are not compared.
        String firstKey = relevantParams.getFirstValueForNullKey().toString();
        Optional<TestType> referenceType = findPreConditionKind(firstKey, projectId.get());

        final CustomField customField = config.getCustomField();

        for (String linkedKey : issueKeys) {
            if (RAVEN_PRECONDITION_PREFIX.equals(linkedKey)) {
                continue;
            }
            // Each entry may hold several comma-separated keys; parts equal to the first value are
            // skipped, so the type option is never looked up as an issue.
            for (String key : Arrays.asList(linkedKey.split(",")).stream()
                .filter(s -> !s.equals(firstKey))
                .collect(Collectors.toList())) {

                final MutableIssue linkedTest = issueManager.getIssueObject(key);

                // Ignore checks apply to the whole entry, not to the split key. A missing or
                // non-test issue adds an invalid-key error and skips the kind check for that key.
                if (EditLockable.isNotIgnored(linkedKey) && (null == linkedTest
                        || !issueTypeService.isIssueOfType(linkedTest, RavenIssueType.TEST))) {

                    errorCollectionToAddTo.addError(
                            customField.getId(),
                            getI18nBean().getText("precondition-custom-field.errors.invalid", key),
                            ErrorCollection.Reason.VALIDATION_FAILED
                    );

                    continue;
                }
                // Compares the test's kind from kindValueProvider with the reference kind; the
                // error names the key, the test's kind and the expected kind.
                if (EditLockable.isNotIgnored(linkedKey) && referenceType.isPresent()
                        && !Objects.equals(kindValueProvider.getTestKind(linkedTest), referenceType.get())) {
                    errorCollectionToAddTo.addError(
                            customField.getId(),
                            getI18nBean()
                                    .getText("view-issue-precondition-test-section.testtypediff", key,
                                            kindValueProvider.getTestKind(linkedTest).getType().getName(),
                                            referenceType.get().getType().getName()
                                    ),
                            ErrorCollection.Reason.VALIDATION_FAILED
                    );
                }
            }
        }
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(final FieldTypeInfoContext fieldTypeInfoContext) {
        // Neither allowed values nor an autocomplete URL are offered to REST clients.
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(final CustomField customField) {
        // Declared as an array custom type keyed by this type's key and the field's numeric id,
        // matching the list of keys that getJsonFromIssue returns.
        return JsonTypeBuilder.custom("array", getKey(), customField.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(final CustomField customField, final Issue issue, final boolean addCurlyBraces, @Nullable final FieldLayoutItem fieldLayoutItem) {
        // REST output uses the same link-derived keys as getValueFromIssue; the curly-brace flag
        // and the layout item do not change it.
        final Collection<String> issueKeys = getValueFromIssue(customField, issue);
        return new FieldJsonRepresentation(new JsonData(issueKeys));
    }

    @Override
    public RestFieldOperationsHandler getRestFieldOperation(final CustomField field) {
        return new TestsRestOperationsHandler(field, getI18nBean());
    }

    @Override
    public JsonData getJsonDefaultValue(final IssueContext context, final CustomField field) {
        return null;
    }

    @Override
    public AtomicBoolean isEditableThroughEditScreen() {
        // Returns the live per-thread instance, so callers change the flag in place with set
        // rather than replacing it.
        return editableThroughEditScreen.get();
    }

    @Override
    protected void finalize() throws Throwable {
        linkedIssueKeys.clear();
        super.finalize();
    }
}
