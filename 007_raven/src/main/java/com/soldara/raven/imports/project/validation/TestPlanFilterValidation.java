/*
 * Adds a warning to the import validation result whenever enterpriseService reports that the
 * enterprise edition is absent. The backup project is not inspected at all; the result depends
 * only on enterpriseService, so every project imported on the same instance gets the same outcome.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.imports.project.ao.handler.PluggableValidator;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.ValidationMessage;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.enterprise.EnterpriseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class TestPlanFilterValidation implements PluggableValidator {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanFilterValidation.class);

    private final EnterpriseService enterpriseService;

    public TestPlanFilterValidation(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        MessageSet messages = new MessageSetImpl();
        ValidationMessage validationMessage = new ValidationMessage(i18nHelper.getText("raven-import-validation-test-plan-filter-title"), messages);

        // When the edition is present, the message set stays empty and only the title is returned.
        if(!enterpriseService.isXrayEnterprise()) {
            // This is logged at debug level only; the user sees the warning added next.
            logger.debug("Xray Enterprise is not installed");
            messages.addWarningMessage(i18nHelper.getText("raven-import-validation-test-plan-filter-description"));
        }

        return validationMessage;
    }
}
