/*
 * Builds the import warning for test runs. It reads the LinkValidationResult stored under
 * testRunKey for the backup project and, if it holds any project keys, adds one warning listing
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
import com.soldara.raven.imports.project.LinkValidationResult;
import com.soldara.raven.imports.project.OverviewHandler;

import org.apache.commons.collections.CollectionUtils;

@RavenComponent
public class TestRunValidation implements PluggableValidator {

    /**
     * TestRunPreImport passes this key to checkLink, so its absent or empty linked projects end up
     * here.
     */
    public static final String testRunKey = "com.soldara.plugins.xray-test-run-validation";

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        final MessageSet messageSet = new MessageSetImpl();
        final String title = i18nHelper.getText("raven-import-validation-test-run-title");
        // The title is always part of the returned message; a warning is added only when keys were
        // stored.
        final ValidationMessage message = new ValidationMessage(title, messageSet);

        final LinkValidationResult storedData = OverviewHandler.forProject(backupProject).get(testRunKey, LinkValidationResult.class);
        if (CollectionUtils.isNotEmpty(storedData.getKeys())) {
            messageSet.addWarningMessage(i18nHelper.getText("raven-import-validation-test-run", String.join(", ", storedData.getKeys())));
        }

        return message;
    }

}
