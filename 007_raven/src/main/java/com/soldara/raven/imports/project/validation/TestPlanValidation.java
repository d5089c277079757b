/*
 * Merges the project keys collected by TestPlanTestLinkPreImport and TETestPlanLinkPreImport into
 * one warning under a localized title. Each pre-import stores a LinkValidationResult in the backup
 * project's overview under its own key. The project keys of both are combined, so a key found by
 * both appears once, and nothing is reported if both are empty.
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

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

@RavenComponent
public class TestPlanValidation implements PluggableValidator {

    /**
     * Written by TestPlanTestLinkPreImport.
     */
    public static final String TEST_PLAN_TEST_LINK_VALIDATION_KEY = "com.soldara.plugins.xray-test-plan-test-link-validation";

    /**
     * Written by TETestPlanLinkPreImport.
     */
    public static final String TETEST_PLAN_LINK_VALIDATION_KEY = "com.soldara.plugins.xray-tetest-plan-link-validation";

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        MessageSet messages = new MessageSetImpl();
        ValidationMessage validationMessage = new ValidationMessage(i18nHelper.getText("raven-import-validation-test-plan-title"), messages);

        LinkValidationResult testPlanTestsLinks =
                OverviewHandler.getOverview(backupProject).getOrCreate(TEST_PLAN_TEST_LINK_VALIDATION_KEY, LinkValidationResult.class);
        LinkValidationResult testExecsTestPlanLinks =
                OverviewHandler.getOverview(backupProject).getOrCreate(TETEST_PLAN_LINK_VALIDATION_KEY, LinkValidationResult.class);

        // The set removes duplicates: keys A, B and B, C give A, B, C, in unsorted order.
        Set<String> allTestPlanLinks = new HashSet<>();
        allTestPlanLinks.addAll(testPlanTestsLinks.getProjectKeys());
        allTestPlanLinks.addAll(testExecsTestPlanLinks.getProjectKeys());

        if (CollectionUtils.isNotEmpty(allTestPlanLinks)) {
            // All keys go into one message, joined with a comma and a space.
            messages.addWarningMessage(
                    i18nHelper.getText("raven-import-validation-test-plan", String.join(", ", allTestPlanLinks))
            );
        }
        return validationMessage;
    }
}
