/*
 * Reports the missing-attachment map filled by AttachmentPreImport as warnings under one localized
 * section title for Jira's project import. The map is read from the backup project's overview
 * under VALIDATION_KEY, so it only holds entries once the pre-import has handled the attachment
 * rows.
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
public class AttachmentsValidation implements PluggableValidator {
    /**
     * Shared with AttachmentPreImport; both sides must use this same key for the entries to meet.
     */
    public static final String VALIDATION_KEY = "com.soldara.plugins.xray-attachments-validation";

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        MessageSet messages = new MessageSetImpl();
        ValidationMessage validationMessage = new ValidationMessage(i18nHelper.getText("raven-import-validation-attachments-title"), messages);

        Map<String, String> attachmentValidation = OverviewHandler.getOverview(backupProject).getOrCreate(AttachmentsValidation.VALIDATION_KEY, HashMap.class);
        for (Map.Entry<String, String> entry : attachmentValidation.entrySet()) {
            // Each warning gets the file name and the expected path as its two arguments; an empty
            // map leaves the message set empty.
            messages.addWarningMessage(
                    i18nHelper.getText("raven-import-validation-attachments", entry.getKey(), entry.getValue())
            );
        }

        return validationMessage;
    }

}
