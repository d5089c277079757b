/*
 * Builds the import warning for test run requirements. It reads the set of project keys stored
 * under testRunRequirementsKey for the backup project and, if the set is not empty, adds one
 * warning naming them joined by ", ".
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.imports.project.ao.handler.PluggableValidator;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.ValidationMessage;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.project.OverviewHandler;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

@RavenComponent
public class TestRunRequirementValidation implements PluggableValidator {

    /**
     * Shared with TestRunRequirementPreImport, which stores the absent or empty projects under
     * this key.
     */
    public static final String testRunRequirementsKey = "com.soldara.plugins.xray-test-run-requirements";

    @Override
    public ValidationMessage validate(final BackupProject backupProject, final I18nHelper i18nHelper) {
        final MessageSet messageSet = new MessageSetImpl();
        final String title = i18nHelper.getText("raven-import-validation-test-run-requirement-title");
        // The message is returned with its title whether or not a warning is added.
        final ValidationMessage message = new ValidationMessage(title, messageSet);

        final Set projectKeys = OverviewHandler.forProject(backupProject).get(testRunRequirementsKey, HashSet.class);
        // The raw Set is joined as given; only project key strings are stored under this key.
        if (CollectionUtils.isNotEmpty(projectKeys)) {
            messageSet.addWarningMessage(i18nHelper.getText("raven-import-validation-test-run-requirement", String.join(", ", projectKeys)));
        }

        return message;
    }

}
