/*
 * Checks each attachment row of the backup whose issue belongs to the imported project and looks
 * for its file under Jira's import attachments directory. Rows with no file name, ID or issue ID
 * are ignored. For each file that does not exist, it records file name to expected absolute path
 * in a map held in the backup project's overview under AttachmentsValidation.VALIDATION_KEY.
 * AttachmentsValidation later reads that map and reports the entries as warnings.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.config.util.JiraHome;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.imports.project.ao.AbstractEntityImport;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.util.ClassUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RavenComponent
public class AttachmentPreImport extends AbstractEntityImport {

    /**
     * Resolved once in the constructor from JiraHome; every expected path is built beneath it.
     */
    private final File importAttachmentsDirectory;

    public AttachmentPreImport(JiraHome jiraHome) {
        super(Attachment.class);
        importAttachmentsDirectory = jiraHome.getImportAttachmentsDirectory();
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> partitionEntry) {
        final String fileName = ClassUtil.safeCast(partitionEntry.get("FILE_NAME"),String.class).orElse(null);
        final Long id = ClassUtil.safeCast(partitionEntry.get("ID"), Long.class).orElse(null);
        final Long issueId = ClassUtil.safeCast(partitionEntry.get("ISSUE_ID"),Long.class).orElse(null);

        if(fileName == null || id == null || issueId == null) {
            return;
        }

        if (!backupProject.containsIssue(issueId.toString())) {
            return;
        }

        // The path needs the issue key rather than the ID, so the issue ID is turned into a key
        // through issueKeyResolver.
        File attachmentFile = getAttachmentFile(backupProject.getProject().getKey(), issueKeyResolver.getIssueKeyForId(issueId.toString()), id);

        if (!attachmentFile.exists()) {
            Map<String, String> attachmentValidation = OverviewHandler.getOverview(backupProject).getOrCreate(AttachmentsValidation.VALIDATION_KEY, HashMap.class);
            // The map is keyed by file name, so a second missing file with the same name on
            // another issue replaces the first path.
            attachmentValidation.put(fileName, attachmentFile.getAbsolutePath());
        }
    }

    private File getAttachmentFile(String projectKey, String issueKey, Long id) {
        String issuePath = RavenAttachmentUtils.getIssueAttachmentPath(importAttachmentsDirectory.getAbsolutePath(), projectKey, issueKey);
        String attachmentId = getAttachmentFileName(id);
        return new File(issuePath, attachmentId);
    }

    private String getAttachmentFileName(Long id) {
        // For ID 42 the name is the fixed prefix followed by 42.
        return "xray_" + id;
    }
}
