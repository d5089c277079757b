package com.soldara.raven.cmj.services;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.Attachment;

import java.io.IOException;

/**
 * Moves the files of Raven attachments out with a Configuration Manager export and in with an
 * import.
 */
@RavenComponent
public interface AttachmentFileService {

    /**
     * Also throws when the issue or the stored file is missing, not only when the copy fails.
     */
    void exportFile(int attachmentId, String fileName, Issue issue) throws IOException;

    /**
     * The exported id picks the exchange file; the file is written for the attachment passed here.
     */
    void importFile(int exportedAttachmentId, Attachment attachment, Issue issue) throws IOException;
}
