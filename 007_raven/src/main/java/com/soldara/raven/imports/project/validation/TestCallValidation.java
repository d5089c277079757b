/*
 * Turns the set of project keys gathered by TestCallPreImport into a single warning that lists
 * them, such as PRJ, ABC, under a localized title. The set is read from the backup project's
 * overview by TEST_CALL_VALIDATION_KEY, so it only holds keys once the test call rows have been
 * handled. An empty set yields no warning.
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
public class TestCallValidation implements PluggableValidator {

    /**
     * Shared with TestCallPreImport; it must match the key used there when storing.
     */
    public static final String TEST_CALL_VALIDATION_KEY = "-test-call-validation";

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        MessageSet messages = new MessageSetImpl();
        ValidationMessage validationMessage = new ValidationMessage(i18nHelper.getText("raven-import-validation-call-test-title"), messages);

        Set<String> testCallValidation = OverviewHandler.getOverview(backupProject)
                .getOrCreate(TEST_CALL_VALIDATION_KEY, HashSet.class);

        if (CollectionUtils.isNotEmpty(testCallValidation)) {
            // Keys are joined in the set's iteration order, which is unsorted.
            messages.addWarningMessage(
                    i18nHelper.getText("raven-import-validation-call-test-description", String.join(", ", testCallValidation))
            );
        }
        return validationMessage;
    }
}
