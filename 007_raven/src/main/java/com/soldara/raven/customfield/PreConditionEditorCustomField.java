/*
 * Edits a pre-condition's text and, for Cucumber pre-conditions, checks and processes it as
 * Gherkin. Validation works out the kind from the submitted parameters, by loading the issue when
 * an issue id is present or from the pre-condition type name otherwise, and runs the Gherkin
 * parser only when configuration enables it. Create and update read the kind from the stored
 * issue: non-Cucumber text is saved directly, while Cucumber text first goes through the inherited
 * parseAndUpdateAutomatedStepLibrary and is saved only if that reports no errors. Each save sends
 * a field-change notification, and view parameters tell the template whether to render conditions
 * or mark the pre-condition automatic.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.collect.Iterables;
import com.soldara.raven.exception.RavenErrorException;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.automatedsteps.StepLibraryManager;
import com.soldara.raven.service.automatedsteps.impl.GherkinSyntaxHelper;
import com.soldara.raven.util.RavenError;
import com.soldara.raven.util.TextUtils;

import gherkin.ParserException;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

public class PreConditionEditorCustomField extends GherkinEditorCustomField {
    /**
     * Parameter key carrying the pre-condition type name, read only when no issue id parameter is
     * present.
     */
    private static final String PRE_CONDITION_TYPE_KEY = "preConditionType";

    private final RavenCustomFieldValueProvider valueProvider;
    private final RavenIssueTypeService issueTypeService3;
    private final GherkinManager gherkinManager;
    private final RavenConfiguration configuration2;
    private final IssueManager issueManager;
    private final RavenCustomFieldValueProvider kindValueProvider;
    private final RavenIssueEmailService emailService;

    public PreConditionEditorCustomField(RavenCustomFieldValueProvider valueProvider,
                                         RavenIssueTypeService issueTypeService,
                                         CustomFieldValuePersister customFieldValuePersister,
                                         GenericConfigManager genericConfigManager,
                                         TextFieldCharacterLengthValidator textFieldCharacterLengthValidator,
                                         JiraAuthenticationContext jiraAuthenticationContext,
                                         RavenIssueEmailService emailService,
                                         StepLibraryManager stepLibraryManager,
                                         GherkinManager gherkinManager,
                                         GherkinSyntaxHelper gherkinSyntaxHelper,
                                         RavenConfiguration configuration,
                                         IssueManager issueManager,
                                         RavenCustomFieldValueProvider kindValueProvider) {
        super(customFieldValuePersister, genericConfigManager, textFieldCharacterLengthValidator, jiraAuthenticationContext, emailService,
                stepLibraryManager, gherkinSyntaxHelper, configuration, issueTypeService, null);
        this.valueProvider = valueProvider;
        this.issueTypeService3 = issueTypeService;
        this.gherkinManager = gherkinManager;
        this.configuration2 = configuration;
        this.issueManager = issueManager;
        this.kindValueProvider = kindValueProvider;
        this.emailService = emailService;
    }

    @Override
    public void validateFromParams(final CustomFieldParams relevantParams, final ErrorCollection errorCollectionToAddTo, final FieldConfig config) {
        // Only this Gherkin check runs here, because the parent's validateFromParams is not
        // called; non-Cucumber kinds and disabled validation add no errors.
        if (configuration2.isGherkinValidationEnabled() && isCucumberParams(relevantParams)) {
            try {
                String stringValue = getValueFromCustomFieldParams(relevantParams);
                // A null value is treated as nothing to validate.
                if (stringValue != null) {
                    gherkinManager.validate(stringValue);
                }
            } catch (final FieldValidationException e) {
                // Both failures are reported under the field's id; for the parser failure,
                // gherkinManager builds the text instead of the exception supplying its own
                // message.
                errorCollectionToAddTo.addError(config.getCustomField().getId(), e.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            } catch (ParserException.CompositeParserException e) {
                errorCollectionToAddTo.addError(config.getCustomField().getId(), gherkinManager.getErrorMessage(e), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
    }

    private boolean isCucumberParams(CustomFieldParams relevantParams) {
        TestType kind;
        Optional<String> issueIdString = getIssueIdParam(relevantParams);
        // An issue id means the stored issue's kind wins over any type name in the form; with
        // neither parameter the params are treated as non-Cucumber.
        if (issueIdString.isPresent()) {
            kind = getKindForIssueId(Long.valueOf(issueIdString.get()));
        } else if (relevantParams.containsKey(PRE_CONDITION_TYPE_KEY)) {
            kind = getKindFromParams(relevantParams);
        } else {
            return false;
        }
        return isCucumber(kind);
    }

    private TestType getKindFromParams(CustomFieldParams relevantParams) {
        // Only the first value under the key is used, mapped through TestType.getKindByLegacyName.
        final String kindName = (String) Iterables.get(relevantParams.getValuesForKey(PRE_CONDITION_TYPE_KEY), 0);
        return TestType.getKindByLegacyName(kindName);
    }

    private TestType getKindForIssueId(Long issueId) {
        final MutableIssue issue = issueManager.getIssueObject(issueId);
        return kindValueProvider.getPreconditionKind(issue);
    }

    @Override
    public void createValue(CustomField field, Issue issue, @Nonnull String value) {
        // The kind is read from the issue via kindValueProvider, not from the submitted parameters
        // that validation used.
        final TestType preConditionType = kindValueProvider.getPreconditionKind(issue);
        if (!isCucumber(preConditionType)) {
            createPlainValue(field, issue, value);
            return;
        }
        // An empty Optional means no errors, so the text is saved; a present one means nothing is
        // stored and no notification is sent.
        Optional<RavenError<String>> errors = parseAndUpdateAutomatedStepLibrary(issue, value);
        if (!errors.isPresent()) {
            createPlainValue(field, issue, value);
            return;
        }

        logRavenError(errors.get());
        // Error values are joined with commas, so errors "a" and "b" give the message "a,b"; the
        // exception propagates to the caller.
        throw new RavenErrorException(String.join(",", errors.get().getValues()));
    }

    private void createPlainValue(CustomField field, Issue issue, @Nonnull String value) {
        super.createValue(field, issue, value);
        // A new value has no predecessor, so the notification reports null as the old value.
        emailService.notifyFieldChange(field.getFieldName(), null, value, issue);
    }

    @Override
    public String getValueFromIssue(final CustomField field, final Issue issue) {
        // Non-pre-condition issues read as null even if text is stored for them.
        if (!issueTypeService3.isPreCondition(issue)) {
            return null;
        }
        return (String) super.getValueFromIssue(field, issue);
    }

    @Override
    public void updateValue(CustomField field, Issue issue, @NotNull String newValue) {
        final TestType preConditionType = kindValueProvider.getPreconditionKind(issue);
        if (!isCucumber(preConditionType)) {
            updatePlainValue(field, issue, newValue);
            return;
        }

        // Same gate as createValue: a present error list leaves the old text in place and throws.
        Optional<RavenError<String>> errors = parseAndUpdateAutomatedStepLibrary(issue, newValue);
        if (!errors.isPresent()) {
            updatePlainValue(field, issue, newValue);
            return;
        }

        logRavenError(errors.get());
        throw new RavenErrorException(String.join(",", errors.get().getValues()));
    }

    private void updatePlainValue(CustomField field, Issue issue, @NotNull String newValue) {
        // Read through this class's getValueFromIssue before the write, so the notification's old
        // value is null for issues that are not pre-conditions.
        final String oldValue = getValueFromIssue(field, issue);
        super.updateValue(field, issue, newValue);
        emailService.notifyFieldChange(field.getFieldName(), oldValue, newValue, issue);
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        final Map<String, Object> velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // Null issues and issues not yet created get only the parent's parameters.
        if (issue == null || !issue.isCreated())
            return velocityParameters;

        velocityParameters.put("isIssueContext", true);

        if (issueTypeService3.isPreCondition(issue)) {
            // Non-Cucumber pre-conditions get their conditions rendered from wiki markup to HTML;
            // Cucumber ones get only a flag, with no rendered text.
            if (valueProvider.getPreconditionKind(issue) != TestType.CUCUMBER)
                velocityParameters.put("conditionFieldRendered", TextUtils.renderWikiFieldToHTML(valueProvider.getPreconditionConditions(issue)));
            else
                velocityParameters.put("isAutomaticPreCondition", true);
        }

        return velocityParameters;
    }

    private Optional<String> getIssueIdParam(CustomFieldParams relevantParams) {
        // Yields the first value converted with String.valueOf, or empty when the parameter is
        // missing; a non-numeric value makes Long.valueOf in isCucumberParams throw
        // NumberFormatException.
        return Optional.ofNullable(relevantParams.getFirstValueForKey("com.atlassian.jira.internal.issue_id")).map(String::valueOf);
    }

    private boolean isCucumber(TestType type) {
        return type == TestType.CUCUMBER;
    }
}
