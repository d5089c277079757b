/*
 * Defines a Jira multi-line text custom field type for Gherkin text that can also feed the parsed
 * steps into an automated step library and send e-mail about value changes.
 * parseAndUpdateAutomatedStepLibrary runs only when the library is enabled in the configuration.
 * It parses the text through GherkinSyntaxHelper and passes the steps to updateStepLibrary, which
 * saves them against the issue and its test version. Problems come back as an Optional RavenError
 * instead of being thrown. updateCFValue is separate: it reads the old value, stores the new one
 * through TextAreaCFType, then sends the notification.
 */
package com.soldara.raven.customfield;

import io.atlassian.fugue.Either;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.email.RavenIssueEmailService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.automatedsteps.StepLibraryManager;
import com.soldara.raven.service.automatedsteps.impl.GherkinSyntaxHelper;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.RavenError;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.java.ao.ActiveObjectsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GherkinEditorCustomField extends TextAreaCFType {

    private static final Logger logger = LoggerFactory.getLogger(GherkinEditorCustomField.class);

    /**
     * Turns Gherkin text into either an error or the list of step texts.
     */
    private final GherkinSyntaxHelper syntaxHelper;
    private final StepLibraryManager stepLibraryManager;
    private final RavenIssueEmailService issueEmailService;
    private final RavenConfiguration configuration;
    private final RavenIssueTypeService issueTypeService;
    private final TestVersionManager testVersionManager;

    public GherkinEditorCustomField(CustomFieldValuePersister customFieldValuePersister,
                                    GenericConfigManager genericConfigManager,
                                    TextFieldCharacterLengthValidator textFieldCharacterLengthValidator,
                                    JiraAuthenticationContext jiraAuthenticationContext,
                                    RavenIssueEmailService issueEmailService,
                                    StepLibraryManager stepLibraryManager,
                                    GherkinSyntaxHelper syntaxHelper,
                                    RavenConfiguration configuration,
                                    RavenIssueTypeService issueTypeService,
                                    TestVersionManager testVersionManager) {
        super(customFieldValuePersister,
                genericConfigManager,
                textFieldCharacterLengthValidator,
                jiraAuthenticationContext);

        this.issueEmailService = issueEmailService;
        this.stepLibraryManager = stepLibraryManager;
        this.syntaxHelper = syntaxHelper;
        this.configuration = configuration;
        this.issueTypeService = issueTypeService;
        this.testVersionManager = testVersionManager;
    }

    /**
     * Returns an empty Optional when the library is disabled or the steps were saved without
     * error. Otherwise it returns the parse or save error.
     */
    protected Optional<RavenError<String>> parseAndUpdateAutomatedStepLibrary(Issue issue, @Nonnull String value) {
        Optional<RavenError<String>> err = Optional.empty();
        if (configuration.isAutomatedStepLibraryEnabled()) {

            Either<RavenError<String>, List<String>> steps = syntaxHelper.parseSteps(value);
            if (steps.isLeft()) {
                logger.error("Error parsing Gherkin steps for issue with id: {}", issue.getId());
                logRavenError(steps.left().get());

                String e = (steps.left().get().getValues().size() > 0) ? steps.left().get().getValues().iterator().next() : "";
                return Optional.of(RavenError.error(getI18nBean().getText("raven.automated-step-library.error.generic") + "" + e,
                        ErrorCollection.Reason.SERVER_ERROR));
            } else if (!steps.isLeft()) {
                // Any error reported while saving the parsed steps becomes this method's result.
                err = updateStepLibrary(issue, steps.right().get());
            }
        }
        return err;
    }

    public void updateCFValue(ApplicationUser applicationUser, CustomField customField, Issue issue, @Nonnull String value) {
        // The old value must be read before the update, so the notification can carry both the
        // previous and the new text.
        String old = getValueFromIssue(customField, issue);

        super.updateValue(customField, issue, value);

        // Send the change notification by e-mail
        issueEmailService.sendFieldChangeNotification(applicationUser, customField.getFieldName(), old, value, issue);
    }

    private Optional<RavenError<String>> updateStepLibrary(@Nonnull Issue issue, List<String> steps) {
        try {
            return stepLibraryManager.saveTestSteps(issue,
                    steps,
                    (issueTypeService.isPreCondition(issue)) ? null : Integer.valueOf(testVersionManager.getTestVersionId(issue.getId())));
        } catch (ActiveObjectsException e) {
            String message = MessageFormat.format("Failed updating the Step Library. Related issue id is {0}", issue.getId());
            logger.debug(message, e);
            return Optional.of(RavenError.error(getI18nBean().getText("raven.automated-step-library.error.generic"),
                    ErrorCollection.Reason.SERVER_ERROR));
        }
    }

    protected void logRavenError(RavenError<String> e) {
        // Each error value is logged as its own error line.
        e.getValues().forEach(logger::error);

    }
}
