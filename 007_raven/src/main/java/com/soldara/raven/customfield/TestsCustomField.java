/*
 * Multi-key field that presents a test set's tests as a list of issue keys and stores nothing
 * itself: values are read from and written to outward test-set-to-test issue links. Reading lists
 * the linked issues' keys, and updating compares the submitted keys with the existing links, then
 * unlinks or links the difference. Rendering the view caches the shown test keys in lastKeys, and
 * a submission starting with the ignore marker returns that cached list instead of parsing the
 * input. Validation and parameter parsing go through CustomFieldValueHelper, and REST edits go
 * through TestsRestOperationsHandler.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestsCustomField extends AbstractCustomFieldType<Collection<String>, String> implements RestAwareCustomFieldType, RestCustomFieldTypeOperations {

    private static final Logger log = LoggerFactory.getLogger(TestsCustomField.class);
    /**
     * Submitted as the only value, it means the links are left as they are.
     */
    private static final String IGNORE_MARKER = "RAVEN_IGNORE";

    private final RavenIssueLinkManager linkManager;
    private final RavenIssueLinkService linkService;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    /**
     * Configured for Test Set issues and Test keys; it handles validation, parsing and the
     * editable flag.
     */
    private final CustomFieldValueHelper linkHelper;
    /**
     * Keys last rendered by getVelocityParameters, shared by all calls on this instance; each
     * access is synchronized on the list itself.
     */
    private final Collection<String> lastKeys;
    private final PermissionService permissionService;

    public TestsCustomField(RavenIssueLinkManager linkManager, RavenIssueLinkService linkService, IssueManager issueManager,
                            RavenIssueTypeService issueTypeService, PermissionService permissionService) {
        this.linkManager = linkManager;
        this.linkService = linkService;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.permissionService = permissionService;
        lastKeys = new ArrayList<>();

        linkHelper = new CustomFieldValueHelper(issueManager, issueTypeService, RavenIssueType.TESTSET, getI18nBean(), RavenIssueType.TEST);
    }

    /**
     * Null-safe; every read and update is limited to Test Set issues.
     */
    private boolean isTestSet(Issue issue) {
        return issue != null && issueTypeService.isIssueOfType(issue, RavenIssueType.TESTSET);
    }

    @Override
    public String getStringFromSingularObject(String value) {
        return value;
    }

    @Override
    public String getSingularObjectFromString(String keyValue) throws FieldValidationException {
        return keyValue;
    }

    /**
     * No stored values exist to remove, so no issue ids are reported.
     */
    @Override
    public Set<Long> remove(CustomField field) {
        return Collections.emptySet();
    }

    @Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
        linkHelper.validateFromParams(relevantParams, errorCollectionToAddTo, config);
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        //noinspection unchecked
        Collection<String> keys = (Collection<String>) field.getValue(issue);
        // Cleared first so that a view with no resolvable tests never leaves an earlier issue's
        // keys behind.
        synchronized (lastKeys) {
            lastKeys.clear();
        }

        // Keys that do not resolve to a test issue are dropped; when none remain, lastKeys stays
        // empty and no "issues" entry is added.
        if (keys != null && !keys.isEmpty()) {
            // Each key is resolved and kept only if the issue exists and is a Test; for keys T-1
            // and X-9, where X-9 is a Bug, issues holds only T-1.
            List<Issue> issues = Lists.newArrayList(
                    Iterables.filter(Iterables.transform(keys, new Function<String, Issue>() {
                        @Nullable
                        Issue findTestIssue(@Nullable String key) {
                            MutableIssue issue = issueManager.getIssueObject(key);
                            return issue != null && issueTypeService.isIssueOfType(issue, RavenIssueType.TEST) ? issue : null;
                        }

                        @Nullable
                        @Override
                        public Issue apply(@Nullable String key) {
                            return findTestIssue(key);
                        }
                    }), Predicates.notNull()));
            if (!issues.isEmpty()) {
                synchronized (lastKeys) {
                    lastKeys.clear();
                    lastKeys.addAll(issues.stream().map(Issue::getKey).collect(Collectors.toList()));
                }
                // Added only when at least one Test resolved, so the view must handle a missing
                // issues entry.
                velocityParameters.put("issues", issues);
            }
        }
        return velocityParameters;
    }

    @Override
    public void createValue(CustomField field, Issue issue, @Nonnull Collection<String> key) {
        try {
        	if (CollectionUtils.isEmpty(key)) {
                return;
            }
            
            // Retrieves the List of issue objects from the collection of keys (needs
            // trimming because it might have spaces on it)
            List<Issue> tests = key.stream().map(StringUtils::trim)
                    .map(issueManager::getIssueObject)
                    .filter(Objects::nonNull)
                    .filter(issueTypeService::isTest)
                    .collect(Collectors.toList());
            linkService.removeLinks(issue, tests);
        } catch (Exception e) {
            log.error("Error occurred while creating test issue link", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateValue(CustomField customField, Issue issue, Collection<String> keys) {
        // Non-Test-Set issues and a non-editable helper state are ignored silently.
        if (!isTestSet(issue) || !linkHelper.isEditable()) {
            return;
        }
        try {
            // A lone ignore marker leaves the links untouched; a marker alongside other keys is
            // looked up like any other key.
            if (keys != null && keys.size() == 1 && IGNORE_MARKER.equals(keys.iterator().next())) {
                return;
            }

            // Without edit permission, the update returns silently rather than failing.
            if (!permissionService.hasEditPermission(issue)) return;

            // An empty or null submission is handed to clearLinks instead of going through the
            // diff below.
            if (keys == null || keys.isEmpty()) {
                linkService.clearLinks(issue);
                return;
            }

            List<Issue> existing = linkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
            // Keys are not trimmed here, unlike in createValue.
            List<Issue> add = keys.stream().map(issueManager::getIssueObject).filter(issueTypeService::isTest).collect(Collectors.toList());

            // Links are diffed: with existing [T-1, T-2] and keys [T-2, T-3], T-1 is unlinked and
            // T-3 is linked, while T-2 is left alone.
            List<Issue> remove = new ArrayList<>(existing);
            remove.removeAll(add);
            if (!remove.isEmpty()) {
                linkService.unlinkIssues(issue, remove);
            }

            // Runs after remove is computed; shrinking add first would make remove include tests
            // that stay.
            add.removeAll(existing);
            if (!add.isEmpty()) {
                linkService.createLinks(issue, add);
            }
        } catch (Exception e) {
            // Failures are logged with the set's key and rethrown unchecked.
            log.error("Error occurred while updating tests of test set {}", issue.getKey(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<String> getValueFromCustomFieldParams(CustomFieldParams parameters) throws FieldValidationException {
        // Parsing and key conversion are left to the helper, with keys passed through unchanged by
        // getSingularObjectFromString.
        return linkHelper.getValueFromParams(parameters, this::getSingularObjectFromString);  
    }

    @Override
    public Object getStringValueFromCustomFieldParams(CustomFieldParams parameters) {
        // A leading ignore marker keeps the keys last shown in the view
        Collection<?> elements = parameters.getValuesForNullKey();
        if (EditLockable.isFirstValue(elements, IGNORE_MARKER)) {
            synchronized (lastKeys) {
                return new ArrayList<>(lastKeys);
            }
        }
        // Otherwise the raw submitted values are converted by the helper.
        return linkHelper.getStringValue(parameters.getValuesForNullKey());
    }

    @Override
    public Collection<String> getValueFromIssue(CustomField field, Issue issue) {
        // Non-Test-Set issues always read as an empty list.
        if (!isTestSet(issue)) {
            return Collections.emptyList();
        }

        // Keys come in the order the link manager returns the outward test links.
        List<Issue> relations = linkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
        return Lists.newArrayList(Iterables.transform(relations, new Function<Issue, String>() {
            public String toKey(@Nullable Issue relation) {
                return relation.getKey();
            }

            @Nullable
            @Override
            public String apply(@Nullable Issue relation) {
                return toKey(relation);
            }
        }));
    }

    @Override
    public Collection<String> getDefaultValue(FieldConfig fieldConfig) {
        return Collections.emptyList();
    }

    @Override
    public void setDefaultValue(FieldConfig fieldConfig, Collection<String> value) {
        // no default value
    }

    @Override
    public String getChangelogValue(CustomField field, Collection<String> value) {
        // Keys are joined by spaces, so [T-1, T-2] is logged as "T-1 T-2".
        return value != null ? Joiner.on(' ').join(value) : null;
    }

    @Override
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
        // No field type information is advertised.
        return new FieldTypeInfo(null, null);
    }

    @Override
    public JsonType getJsonSchema(CustomField customField) {
        // Declared to REST clients as an array under this type's key and the field's numeric id.
        return JsonTypeBuilder.custom("array", getKey(), customField.getIdAsLong());
    }

    @Override
    public FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean renderedVersionRequested,
                                                    @Nullable FieldLayoutItem fieldLayoutItem) {
        // REST reads return the same link-derived keys as getValueFromIssue.
        final Collection<String> keys = getValueFromIssue(field, issue);
        return new FieldJsonRepresentation(new JsonData(keys));
    }

    @Override
    public RestFieldOperationsHandler getRestFieldOperation(CustomField field) {
        // REST set operations are parsed by TestsRestOperationsHandler.
        return new TestsRestOperationsHandler(field, getI18nBean());
    }

    @Nullable
    @Override
    public JsonData getJsonDefaultValue(IssueContext ctx, CustomField field) {
        return null;
    }
}
