/*
 * Builds the import warning for test run defects. It reads the set of project keys stored under
 * testRunDefectsKey for the backup project and, if the set is not empty, adds one warning naming
 * them joined by ", ".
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

import org.apache.commons.collections.CollectionUtils;

@RavenComponent
public class TestRunDefectValidation implements PluggableValidator {

    /**
     * Shared with TestRunDefectPreImport, which stores the absent or empty projects under this
     * key.
     */
    public static final String testRunDefectsKey = "-test-run-defects-validation";

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        final MessageSet messageSet = new MessageSetImpl();
        final String title = i18nHelper.getText("raven-import-validation-test-run-defect-title");
        // The message is always returned with its title, even when no warning is added.
        final ValidationMessage message = new ValidationMessage(title, messageSet);

        final HashSet storedData = OverviewHandler.forProject(backupProject).get(testRunDefectsKey, HashSet.class);
        // The raw HashSet is joined as given, which works because only project key strings are
        // added under this key.
        if (CollectionUtils.isNotEmpty(storedData)) {
            messageSet.addWarningMessage(i18nHelper.getText("raven-import-validation-test-run-defect", String.join(", ", storedData)));
        }

        return message;
    }

}
