/*
 * Reports the missing custom test type options found by CustomTestTypePreImport as warnings under
 * one localized title. The stored values are already localized message texts, so each one is added
 * as it is; the keys only serve to collapse duplicates.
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

import java.util.HashMap;
import java.util.Map;

@RavenComponent
public class CustomTestTypeValidation implements PluggableValidator {

    /**
     * Shared with CustomTestTypePreImport, which writes the map under this key.
     */
    public static final String TEST_TYPES_VALIDATION_KEY =
            "com.soldara.plugins.xray-test-types-validation";

    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper)
    {
        MessageSet messages = new MessageSetImpl();
        ValidationMessage validationMessage = new ValidationMessage(i18nHelper.getText("raven-import-validation-test-type-title"), messages);

        Map<String, String> attachmentValidation = OverviewHandler
                .getOverview(backupProject)
                .getOrCreate(TEST_TYPES_VALIDATION_KEY, HashMap.class);
        for (Map.Entry<String, String> entry : attachmentValidation.entrySet()) {
            // Only the value is shown, not the field:value key. Messages follow the HashMap's
            // iteration order.
            messages.addWarningMessage(entry.getValue());
        }

        return validationMessage;
    }
}
