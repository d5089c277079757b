/*
 * Custom field on Test issues whose value is the list of Test Set keys linked to the issue. The
 * value is not stored as field data: it is read from inward TESTSET_TEST links and written by
 * creating or relinking those links. Form input arrives as strings that may hold comma-separated
 * keys, mixed with a marker value that every parsing path skips. Validation rejects keys that are
 * not Test Sets. createValue links every browsable Test Set given. updateValue compares the old
 * keys with the new ones and adds or relinks only the difference. Cloning carries the value over
 * only when configuration allows it, and REST exposes the value as an array of keys.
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
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.RavenCollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSetsCustomField extends AbstractCustomFieldType<Collection<String>, String> implements RestAwareCustomFieldType, RestCustomFieldTypeOperations {

    private static final Logger logger = LoggerFactory.getLogger(TestSetsCustomField.class);

    /**
     * A sentinel that can appear among the submitted values; validation and parameter parsing drop
     * it, so it is never looked up as an issue key.
     */
    private static final String TEST_SET_KEYS_MARKER = "RAVEN_TEST_SET_KEYS:";

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueLinkService issueLinkService;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final PermissionService permissionService;
    private final RavenConfiguration configuration;

    public TestSetsCustomField(RavenIssueLinkManager issueLinkManager, RavenIssueLinkService issueLinkService, IssueManager issueManager, RavenIssueTypeService issueTypeService, PermissionService permissionService, RavenConfiguration configuration) {
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.permissionService = permissionService;
        this.configuration = configuration;
    }

    /**
     * True for null and for any issue that is not a Test; getValueFromIssue and updateValue then
     * do nothing.
     */
    private boolean isNotTestIssue(Issue issue) {
        return (issue == null || !RavenIssueType.TEST.equals(issueTypeService.getIssueTypeDef(issue.getIssueType())));
    }

    @Override
    public String getStringFromSingularObject(String value) {
        return value;
    }

    @Override
    public String getSingularObjectFromString(String value) throws FieldValidationException {
        return value;
    }

    /**
     * Reports that no issues are affected when the field is removed; no links are touched here.
     */
    @Override
    public Set<Long> remove(CustomField field) {
        return Collections.emptySet();
    }

    @Override
    public Collection<String> getCloneValue(CustomField field, Issue issue, Optional<Boolean> maintainTestSetLinksOption) {
        // With cloning of Test Set links disabled, a clone starts with no keys and therefore gets
        // no links.
        if (!configuration.isCloneTestSetLinksEnabled()) {
            return Collections.emptyList();
        }
        return super.getCloneValue(field, issue, maintainTestSetLinksOption);
    }

    @Override
    public void validateFromParams(CustomFieldParams params, ErrorCollection errs, FieldConfig config) {
        Collection<String> values = params.getValuesForNullKey();
        CustomField customField = config.getCustomField();

        // Nothing submitted means nothing to validate, so an empty field is accepted.
        if (values == null || values.isEmpty()) {
            return;
        }

        // Non-String entries are skipped by the type filter; the marker is skipped by the equality
        // check below.
        for (String value : Iterables.filter(values, String.class)) {
            if (StringUtils.equals(TEST_SET_KEYS_MARKER, value))
                continue;

            // A value such as "TS-1, TS-2" splits into two keys, each trimmed before lookup; every
            // unknown or non-Test-Set key adds its own error.
            for (String testSetKey : Arrays.asList(value.split(","))) {
                MutableIssue issue = issueManager.getIssueObject(testSetKey.trim());
                if (null == issue || !(issueTypeService.isIssueOfType(issue, RavenIssueType.TESTSET))) {
                    errs.addError(customField.getId(), getI18nBean().getText("test-sets-custom-field.errors.invalid", testSetKey), ErrorCollection.Reason.VALIDATION_FAILED);
                }
            }
        }
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // An external clone, keyed but without an id, gets no preselected Test Sets when link
        // cloning is off, and the method returns before reading links.
        if (isExternalClone(issue) && !configuration.isCloneTestSetLinksEnabled()) {
            logger.debug("It is an external clone and the test set links should not be maintained.");
            velocityParameters.put("addSelectedTestSets", false);
            return velocityParameters;
        }

        velocityParameters.put("addSelectedTestSets", true);

        // The field value comes from the links read in getValueFromIssue, so non-Test issues give
        // an empty list here.
        Collection<String> testSetKeys = (Collection<String>) field.getValue(issue);

        if (testSetKeys != null && !testSetKeys.isEmpty()) {
            // Each key is resolved to an issue; keys that are missing or not Test Sets map to null
            // and are removed by the notNull filter.
            final List<Issue> linkedTestSets = Lists.newArrayList(Iterables.filter(
                    Iterables.transform(testSetKeys, new Function<String, Issue>() {
                        @Nullable
                        public Issue toTestSetIssue(@Nullable String key) {
                            MutableIssue issue = issueManager.getIssueObject(key);
                            if (issue != null && issueTypeService.isIssueOfType(issue, RavenIssueType.TESTSET))
                                return issue;
                            return null;
                        }

                        @Nullable
                        @Override
                        public Issue apply(@Nullable String input) {
                            return toTestSetIssue(input);
                        }
                    }),
                    Predicates.notNull())
            );

            // The "issues" parameter is set only when at least one linked Test Set survives the
            // filtering.
            if (!linkedTestSets.isEmpty())
                velocityParameters.put("issues", linkedTestSets);
        }
        return velocityParameters;
    }

    @Override
    public void createValue(CustomField field, Issue issue, Collection<String> value) {
        try {
            // Each entry may hold comma-separated keys. Keys that do not resolve, are not Test
            // Sets, or that the user cannot browse are dropped silently before linking. Unlike
            // updateValue, this path does not check the issue type.
            if (value != null && !value.isEmpty()) {
                List<Issue> testSets = value.stream()
                        .map(testSetInfo -> testSetInfo.split(","))
                        .flatMap(Stream::of)
                        .map(String::trim)
                        .map(issueManager::getIssueObject)
                        .filter(Objects::nonNull)
                        .filter(issueTypeService::isTestSet)
                        .filter(permissionService::canBrowse)
                        .collect(Collectors.toList());

                issueLinkService.updateLinks(issue, testSets);
            }
        } catch (Exception e) {
            logger.error("Error occurred while creating test set issue link", e);
            // Any failure is logged and rethrown unchecked, so it propagates to the caller of
            // createValue.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateValue(CustomField field, Issue issue, Collection<String> value) {
        // Non-Test issues carry no Test Set links, so updates to them are ignored.
        if (isNotTestIssue(issue)) {
            return;
        }

        try {
            // A null or empty new value leaves existing links as they are.
            if (value != null && !value.isEmpty()) {
                // Flattens and trims the input, e.g. ["TS-1, TS-2"] becomes ["TS-1", "TS-2"], so
                // it compares key by key with the old value.
                value = value.stream()
                        .map(testSetInfo -> testSetInfo.split(","))
                        .flatMap(Stream::of)
                        .map(String::trim)
                        .collect(Collectors.toList());
                // The old value is the current set of linked Test Set keys, read back through
                // getValueFromIssue.
                Collection<String> oldValue = (Collection<String>) field.getValue(issue);
                // Old minus new gives the keys to unlink and new minus old the keys to link: old
                // [TS-1, TS-2] and new [TS-2, TS-3] give unlink [TS-1] and link [TS-3].
                Collection<String> unlinkedValues = RavenCollectionUtils.collectionSubtract(oldValue, value);
                Collection<String> linkValues = RavenCollectionUtils.collectionSubtract(value, oldValue);

                if (CollectionUtils.isNotEmpty(unlinkedValues)) {
                    removeTestSetLinks(issue, unlinkedValues);
                }

                if (CollectionUtils.isNotEmpty(linkValues)) {
                    addTestSetLinks(issue, linkValues);
                }
            }
        } catch (Exception e) {
            logger.error("Error ocurred while updating test sets of test {}", issue.getKey(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves keys with the same filters as createValue, so unknown, non-Test-Set or unbrowsable
     * keys are skipped without error.
     */
    private void addTestSetLinks(Issue issue, Collection<String> linkValues) {
        List<Issue> linkIssues = linkValues.stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .filter(issueTypeService::isTestSet)
                .filter(permissionService::canBrowse)
                .collect(Collectors.toList());

        // Only the keys newly added by this update reach the link service.
        issueLinkService.updateLinks(issue, linkIssues);
    }

    /**
     * Applies the same filters as addTestSetLinks to the keys dropped by this update, then hands
     * them to relinkIssues.
     */
    private void removeTestSetLinks(Issue issue, Collection<String> unlinkedValues) {
        List<Issue> unlinkedIssues = unlinkedValues.stream()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .filter(issueTypeService::isTestSet)
                .filter(permissionService::canBrowse)
                .collect(Collectors.toList());

        issueLinkService.relinkIssues(issue, unlinkedIssues);
    }

    @Override
    public Collection<String> getValueFromCustomFieldParams(CustomFieldParams customFieldValuesHolder) throws FieldValidationException {
        // Keys are trimmed and the marker removed, but comma-separated entries are not split here;
        // createValue and updateValue split them.
        List<String> values = new ArrayList<>();

        Collection<String> rawValues = customFieldValuesHolder.getValuesForNullKey();
        if (CustomFieldUtils.isCollectionNotEmpty(rawValues)) {
            for (String rawValue : rawValues) {
                String value = rawValue.trim();

                if (StringUtils.equals(TEST_SET_KEYS_MARKER, value)) {
                    continue;
                }

                values.add(getSingularObjectFromString(value));
            }
        }

        return values;
    }

    /**
     * Display form of the submitted values: non-String entries, blank entries and the marker are
     * removed, without trimming; no values gives an empty list.
     */
    public Object getStringValueFromCustomFieldParams(CustomFieldParams customFieldValuesHolder) {
        Collection<String> customFieldValues = customFieldValuesHolder.getValuesForNullKey();
        if (CollectionUtils.isEmpty(customFieldValues)) {
            return Collections.emptyList();
        } else {
            return customFieldValues.stream()
                                    .filter(String.class::isInstance)
                                    .map(Object::toString)
                                    .filter(StringUtils::isNotBlank)
                                    .filter(value -> !StringUtils.equals(TEST_SET_KEYS_MARKER, value))
                                    .collect(Collectors.toList());
        }
    }

    @Override
    public Collection<String> getValueFromIssue(CustomField field, Issue issue) {
        if (isNotTestIssue(issue)) {
            return Collections.emptyList();
        }

        // The keys come from issues linked inward with TESTSET_TEST, in the order the link manager
        // returns them.
        return Lists.newArrayList(Iterables.transform(issueLinkManager.getInwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST),
                        new Function<Issue, String>() {
                            public String getIssueKey(@Nullable Issue issue) {
                                return issue.getKey();
                            }

                            @Override
                            public String apply(@Nullable Issue input) {
                                return getIssueKey(input);
                            }
                        }
                )
        );
    }

    private boolean isExternalClone(Issue issue) {
        // An issue with a key but no id has not been persisted yet, which this treats as an
        // external clone.
        return issue != null && issue.getId() == null && issue.getKey() != null;
    }

    @Override
    public Collection<String> getDefaultValue(FieldConfig fieldConfig) {
        // No default Test Sets; setDefaultValue below ignores any value given.
        return Collections.emptyList();
    }

    @Override
    public void setDefaultValue(FieldConfig fieldConfig, Collection<String> value) {
        // nothing to do here
    }

    @Override
    public String getChangelogValue(CustomField field, Collection<String> value) {
        // Keys are joined with single spaces, e.g. [TS-1, TS-2] becomes "TS-1 TS-2"; null gives an
        // empty string.
        return value != null ? Joiner.on(' ').join(value) : "";
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext context) {
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(CustomField field) {
        // REST schema: an array type tagged with this field type's key and the field's numeric id.
        return JsonTypeBuilder.custom("array", getKey(), field.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean needsMove, @Nullable FieldLayoutItem fieldLayoutItem) {
        Collection<String> singular = getValueFromIssue(field, issue);
        // The REST value is the plain key list, empty for non-Test issues.
        JsonData jsonData = new JsonData(singular);
        return new FieldJsonRepresentation(jsonData);
    }

    @Override
    public RestFieldOperationsHandler getRestFieldOperation(CustomField field) {
        // REST edit operations on this field are handled by TestsRestOperationsHandler.
        return new TestsRestOperationsHandler(field, getI18nBean());
    }

    @Override
    public JsonData getJsonDefaultValue(IssueContext issueContext, CustomField field) {
        // No default value is offered through REST.
        return null;
    }
}
