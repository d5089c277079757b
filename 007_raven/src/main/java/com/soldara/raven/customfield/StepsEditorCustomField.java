/*
 * Gherkin step editor field for Test issues that keeps the automated step library and Cucumber
 * definitions in step with the saved text. When Gherkin validation is enabled, validateFromParams
 * parses the submitted text and reports parse, test-type and Examples-table problems against the
 * field. createValue and updateValue first update the automated step library. Only if that reports
 * no error do they persist the value, then refresh the Cucumber definition and automated test type
 * for the issue's test version, then send a field-change notification. On an error, nothing is
 * saved; the error is logged and rethrown as a RavenErrorException.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.exception.RavenErrorException;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.gherkin.GherkinManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.automatedsteps.StepLibraryManager;
import com.soldara.raven.service.automatedsteps.impl.GherkinSyntaxHelper;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.RavenError;
import com.soldara.raven.util.UserUtil;

import gherkin.ParserException;
import gherkin.ast.GherkinDocument;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepsEditorCustomField extends GherkinEditorCustomField implements EventAwareUpdater {

    private final static Logger log = LoggerFactory.getLogger(StepsEditorCustomField.class);

    private final GherkinManager gherkinManager;
    private final RavenConfiguration configuration;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueEmailService issueEmailService;
    private final CucumberDefinitionManager cucumberDefinitionManager;
    private final TestVersionManager testVersionManager;

    public StepsEditorCustomField(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
                                  TextFieldCharacterLengthValidator textFieldCharacterLengthValidator, JiraAuthenticationContext jiraAuthenticationContext,
                                  RavenIssueEmailService issueEmailService,
                                  GherkinManager gherkinManager, GherkinSyntaxHelper gherkinSyntaxHelper, RavenConfiguration configuration,
                                  StepLibraryManager stepLibraryManager,
                                  RavenIssueTypeService issueTypeService, CucumberDefinitionManager cucumberDefinitionManager,
                                  TestVersionManager testVersionManager) {
        super(customFieldValuePersister, genericConfigManager, textFieldCharacterLengthValidator, jiraAuthenticationContext,
                issueEmailService, stepLibraryManager, gherkinSyntaxHelper, configuration, issueTypeService, testVersionManager);

        this.gherkinManager = gherkinManager;
        this.configuration = configuration;
        this.issueTypeService = issueTypeService;
        this.issueEmailService = issueEmailService;
        this.cucumberDefinitionManager = cucumberDefinitionManager;
        this.testVersionManager = testVersionManager;
    }

    @Override
    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {

        // When validation is disabled in configuration, any text is accepted without parsing.
        if (configuration.isGherkinValidationEnabled()) {
            try {
                // Reading the parameters can throw FieldValidationException; it is caught by the
                // outer handler and reported as a field error.
                String potentialValue = getValueFromCustomFieldParams(relevantParams);
                if (potentialValue != null) {
                    try {
                        GherkinDocument gherkinDocument = gherkinManager.parse(potentialValue);
                        // The test-type check and the Examples-table check are independent, so one
                        // document can collect both errors.
                        if (!gherkinManager.isValidCucumberTest(gherkinDocument)) {
                            errorCollectionToAddTo.addError(config.getCustomField().getId(), getI18nBean().getText("custom-field.name.cucumber-test-type.invalid"), ErrorCollection.Reason.VALIDATION_FAILED);
                        }
                        if (!gherkinManager.hasValidExamplesTables(gherkinDocument)) {
                            errorCollectionToAddTo.addError(config.getCustomField().getId(), getI18nBean().getText("view-issue-testexec-tests-section.error.scenario-outline-parsing.exaples-table-error"), ErrorCollection.Reason.VALIDATION_FAILED);
                        }
                    } catch (ParserException.CompositeParserException e) {
                        // A parse failure reports only the parser's message; the two semantic
                        // checks are skipped because there is no document to check.
                        errorCollectionToAddTo.addError(config.getCustomField().getId(), gherkinManager.getParserErrorMessage(e), ErrorCollection.Reason.VALIDATION_FAILED);
                    }
                }
            } catch (FieldValidationException e) {
                errorCollectionToAddTo.addError(config.getCustomField().getId(), e.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
    }

    @Override
    public void createValue(CustomField field, Issue issue, @Nonnull String value) {
        // The step library is updated before anything is persisted; an error here stops the value
        // from being saved at all.
        Optional<RavenError<String>> error = parseAndUpdateAutomatedStepLibrary(issue, value);

        if (!error.isPresent()) {
            super.createValue(field, issue, value);
            // Update and Parse Gherkin tags in Cucumber
            int versionId = testVersionManager.getVersionId(issue.getId());
            cucumberDefinitionManager.findDefinition(issue, value, versionId);
            cucumberDefinitionManager.updateAutomatedTestType(issue, versionId);
            // The previous value is null because the field is being created.
            issueEmailService.notifyFieldChanged(field.getFieldName(), null, value, issue);
        } else {
            logRavenError(error.get());
            // The error's values are joined with commas, with no spaces: values ["x", "y"] give
            // the message "x,y".
            throw new RavenErrorException(String.join(",", error.get().getValues()));
        }
    }

    @Override
    public void updateValue(CustomField customField, Issue issue, @Nonnull String value) {
        log.debug(" ~^~^~^~^ #### Parsing and saving scenario in CF");
        // The start time is captured only to log the elapsed milliseconds after a successful save.
        long startNanos = System.nanoTime();

        // update automated step library
        Optional<RavenError<String>> error = super.parseAndUpdateAutomatedStepLibrary(issue, value);

        if (!error.isPresent()) {
            // The old text must be read before super.updateValue overwrites it. For a non-Test
            // issue, getValueFromIssue returns null, so the notification receives null as the
            // previous value.
            String previousValue = getValueFromIssue(customField, issue);
            super.updateValue(customField, issue, value);
            // Update and Parse Gherkin tags in Cucumber
            Optional.ofNullable(testVersionManager.findVersionId(issue.getId()))
                    .ifPresent(tvid -> {
                        cucumberDefinitionManager.findDefinition(issue, value, tvid);
                        cucumberDefinitionManager.updateAutomatedTestType(issue, tvid);
                    });
            issueEmailService.notifyFieldChanged(customField.getFieldName(), previousValue, value, issue);
            log.debug(" ~^~^~^~^ #### Finished parsing and saving scenario in CF. Elapsed Time in ms: {}",
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
        } else {
            super.logRavenError(error.get());
            throw new RavenErrorException(String.join(",", error.get().getValues()));
        }
    }

    @Override
    @Nonnull
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem)
    {
        final Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // A null issue, or an issue without a project, yields an empty project key instead of
        // failing.
        String projectKey = Optional.ofNullable(issue)
                .map(Issue::getProjectObject)
                .map(Project::getKey)
                .orElse("");

        params.put("isUserLoggedIn", UserUtil.getLoggedInUser() != null);
        params.put("projectKey", projectKey);

        return params;
    }

    @Override
    public String getValueFromIssue(CustomField field, Issue issue) {
        // Non-Test issues read as null, even if a value is stored for them.
        if (issueTypeService.isTest(issue)) {
            return (String) super.getValueFromIssue(field, issue);
        }
        return null;
    }

    @Override
    public void updatePersistedValue(CustomField field, Issue issue, Object value) {
        // Calls the parent's updateValue directly, bypassing this class's override. Persisting
        // this way skips step-library parsing, the Cucumber updates and the notification. A
        // non-String value fails the cast.
        super.updateValue(field, issue, (String)value);
    }

    @Override
    public String getChangelogValue(CustomField cf, String value) {
        // no changelog entry is written for this field
        return null;
    }
}
