/*
 * Builds the import warning for precondition links. It reads the LinkValidationResult stored under
 * preCondLinkKey for the backup project and, if it holds any project keys, adds one warning
 * listing them joined by ", ".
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
public class TestPreCondLinkValidation implements PluggableValidator {

    /**
     * Key under which the precondition link checks store their LinkValidationResult; the validator
     * reads from the same key.
     */
    public static final String preCondLinkKey = "com.soldara.plugins.xray-test-pre-cond-link-validation";

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        final MessageSet messageSet = new MessageSetImpl();
        final String title = i18nHelper.getText("raven-import-validation-pre-condition-title");
        // The message is returned even when the set stays empty, so the title is always present; a
        // warning is added only when project keys were stored.
        final ValidationMessage message = new ValidationMessage(title, messageSet);

        final LinkValidationResult storedData = OverviewHandler.forProject(backupProject).get(preCondLinkKey, LinkValidationResult.class);
        if (CollectionUtils.isNotEmpty(storedData.getKeys())) {
            // Every stored key goes into a single warning, as the argument of the localized text.
            messageSet.addWarningMessage(i18nHelper.getText("raven-import-validation-pre-condition", String.join(", ", storedData.getKeys())));
        }

        return message;
    }

}
