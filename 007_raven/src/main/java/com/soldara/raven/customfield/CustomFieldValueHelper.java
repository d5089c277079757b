package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared work of the custom field types whose value is a list of issue keys linked to the issue (tests of
 * a test set, plan or execution, plans of a test): reading the keys from the edit form, checking that
 * they name issues of the allowed types, and whether the form asked for an edit at all (a form holding
 * the ignore marker leaves the links as they are).
 */
public class CustomFieldValueHelper implements EditLockable {

    /** Reads one value of a field from its text. */
    @FunctionalInterface
    public interface ValueParser<T> {
        T parse(String value) throws FieldValidationException;
    }

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueType sourceType;
    private final I18nHelper i18nHelper;
    private final RavenIssueType[] targetTypes;
    private final ThreadLocal<AtomicBoolean> editable = ThreadLocal.withInitial(() -> new AtomicBoolean(true));

    public CustomFieldValueHelper(IssueManager issueManager, RavenIssueTypeService issueTypeService, RavenIssueType sourceType,
                                  I18nHelper i18nHelper, RavenIssueType... targetTypes) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.sourceType = sourceType;
        this.i18nHelper = i18nHelper;
        this.targetTypes = targetTypes;
    }

    @Override
    public AtomicBoolean isEditableThroughEditScreen() {
        return editable.get();
    }

    /** False after a form that held the ignore marker: the links are then not to be changed. */
    public boolean isEditable() {
        return editable.get().get();
    }

    /** False for the ignore marker. */
    public boolean isValidTargetValue(String value) {
        return EditLockable.isNotIgnored(value);
    }

    /**
     * The issue keys of the raw form values: each value may hold several keys split by commas or blanks;
     * the ignore marker and empty parts are left out.
     */
    public List<String> parseIssueKeys(Collection<?> values) {
        if (values == null) {
            return new ArrayList<>();
        }
        return values.stream()
                .filter(v -> v != null)
                .flatMap(v -> Arrays.stream(StringUtils.split(String.valueOf(v), ", \t\r\n")))
                .map(StringUtils::trim)
                .filter(StringUtils::isNotEmpty)
                .filter(this::isValidTargetValue)
                .collect(Collectors.toList());
    }

    /** The keys of the form values; see {@link #parseIssueKeys}. */
    public Object getStringValue(Collection<?> values) {
        return parseIssueKeys(values);
    }

    /**
     * The values of the form, each issue key read by the parser. Records whether the form asked for an
     * edit (see {@link #isEditable()}).
     */
    public <T> Collection<T> getValueFromParams(CustomFieldParams params, ValueParser<T> parser) throws FieldValidationException {
        final Collection<?> values = params == null ? null : params.getValuesForNullKey();
        if (values == null) {
            editable.get().set(true);
            return Collections.emptyList();
        }
        updateEditableState(values, IGNORE_VALUE);
        final List<T> result = new ArrayList<>();
        for (String key : parseIssueKeys(values)) {
            result.add(parser.parse(key));
        }
        return result;
    }

    /**
     * Adds an error for every key of the form that names no issue, or an issue of a type that cannot be
     * linked from the field.
     */
    public void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config) {
        if (params == null || params.getValuesForNullKey() == null) {
            return;
        }
        final String fieldId = config != null && config.getCustomField() != null ? config.getCustomField().getId() : null;
        for (String key : parseIssueKeys(params.getValuesForNullKey())) {
            final Issue issue = issueManager.getIssueObject(key.toUpperCase());
            if (issue == null) {
                addError(errors, fieldId, i18nHelper.getText("raven.customfield.errors.issue-not-found", key));
            } else if (!issueTypeService.isIssueOfType(issue, targetTypes)) {
                addError(errors, fieldId, i18nHelper.getText("raven.customfield.errors.invalid-issue-type", key,
                        String.valueOf(sourceType)));
            }
        }
    }

    private static void addError(ErrorCollection errors, String fieldId, String message) {
        if (fieldId != null) {
            errors.addError(fieldId, message);
        } else {
            errors.addErrorMessage(message);
        }
    }
}
