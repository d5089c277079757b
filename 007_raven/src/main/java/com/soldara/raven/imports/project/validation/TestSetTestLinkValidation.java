/*
 * Builds the import warning for test set to test links. It reads the LinkValidationResult stored
 * under testSetTestLinkKey for the backup project and, if it holds any project keys, adds one
 * warning listing them joined by ", ".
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
public class TestSetTestLinkValidation implements PluggableValidator {

    /**
     * TestSetTestLinkPreImport hands this key to the link check, so its absent or empty linked
     * projects collect here.
     */
    public static final String testSetTestLinkKey = "com.soldara.plugins.xray-test-set-test-link-validation";

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        final MessageSet messageSet = new MessageSetImpl();
        final String title = i18nHelper.getText("raven-import-validation-test-set-title");
        // The message keeps its title even when nothing was stored; the warning below is added
        // only when project keys exist.
        final ValidationMessage message = new ValidationMessage(title, messageSet);

        final LinkValidationResult storedData = OverviewHandler.forProject(backupProject).get(testSetTestLinkKey, LinkValidationResult.class);
        if (CollectionUtils.isNotEmpty(storedData.getKeys())) {
            messageSet.addWarningMessage(i18nHelper.getText("raven-import-validation-test-set", String.join(", ", storedData.getKeys())));
        }

        return message;
    }

}
