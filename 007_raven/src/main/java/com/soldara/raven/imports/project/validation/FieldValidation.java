/*
 * Raises errors when the Jira project matching the backup's project key already has step-level or
 * run-level custom fields. validate resolves the project by key and, only if it exists, calls
 * validateCustomFields, which runs the step check and then the run check. Each check asks
 * customFieldRepository for a count and adds one error carrying that count when the count is above
 * zero. Both checks write into the one message set returned under a single localized title, so a
 * project with neither kind of field gets an empty set.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.imports.project.ao.handler.PluggableValidator;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.ValidationMessage;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.repository.CustomFieldRepository;

import java.util.Optional;

@RavenComponent
public class FieldValidation implements PluggableValidator {

    /**
     * Supplies the per-project counts, filtered by FieldEntity.
     */
    private final CustomFieldRepository customFieldRepository;
    private final ProjectManager projectManager;

    public FieldValidation(final CustomFieldRepository customFieldRepository,
                           final ProjectManager projectManager) {
        this.customFieldRepository = customFieldRepository;
        this.projectManager = projectManager;
    }

    @Override
    public ValidationMessage validate(final BackupProject backupProject, final I18nHelper i18nHelper) {
        final String projectKey = backupProject.getProject().getKey();
        final MessageSetImpl messageSet = new MessageSetImpl();
        final ValidationMessage validationMessage = new ValidationMessage(
                i18nHelper.getText("raven-import-validation-step-and-run-customfields-title"),
                messageSet
        );

        // A project not yet created in Jira gives null here, so nothing is counted and no error is
        // raised.
        Optional.ofNullable(projectManager.getProjectObjByKey(projectKey))
                .map(Project::getId)
                .ifPresent(projectId -> validateCustomFields(projectId, i18nHelper, messageSet));
        return validationMessage;
    }

    /**
     * Adds to the caller's message set instead of creating one, so both checks end up in the same
     * set.
     */
    public void validateCustomFields(final long projectId,
                                     final I18nHelper i18nHelper,
                                     final MessageSet messageSet) {

        checkTestStepCustomFields(projectId, i18nHelper, messageSet);
        checkTestRunCustomFields(projectId, i18nHelper, messageSet);
    }

    private void checkTestStepCustomFields(final long projectId,
                                           final I18nHelper i18nHelper,
                                           final MessageSet messageSet) {
        int numOfTestStepCFields = customFieldRepository.countCustomFields(projectId, FieldEntity.TEST_STEP);
        // A count of zero adds nothing; for example, two step fields give one error with argument
        // 2.
        if (numOfTestStepCFields > 0)
            messageSet.addErrorMessage(
                    i18nHelper.getText("raven-import-validation-test-step-customfields", numOfTestStepCFields)
            );
    }

    private void checkTestRunCustomFields(final long projectId,
                                          final I18nHelper i18nHelper,
                                          final MessageSet messageSet) {
        int numOfTestRunCFields = customFieldRepository.countCustomFields(projectId, FieldEntity.TEST_RUN);
        // Same rule for run fields. The two checks are independent, so a project can get both
        // errors.
        if (numOfTestRunCFields > 0)
            messageSet.addErrorMessage(
                    i18nHelper.getText("raven-import-validation-test-run-customfields", numOfTestRunCFields)
            );
    }
}
