package com.soldara.raven.zephyrimport.storage;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.zephyrimport.model.ZephyrAttachment;

import java.io.File;

/**
 * Builds where the file of a Zephyr attachment lies under Jira's attachment folder:
 * "&lt;attachments&gt;/&lt;folder&gt;/&lt;kind&gt;/&lt;entity id&gt;/&lt;attachment id&gt;_&lt;file name&gt;", where the folder
 * is Zephyr's own one, or the staging folder of the import for files the import has taken over.
 */
public final class AttachmentPathBuilder {

    static final String ZEPHYR_FOLDER = "zephyr";
    /**
     * Files taken over by the import are kept under this folder, so they never share a path with
     * Zephyr's own files.
     */
    static final String STAGING_FOLDER = "raven-zephyr-import";

    private AttachmentPathBuilder() {
    }

    /**
     * The path of the file of the attachment of the given entity (step, step result or schedule).
     *
     * @param staged whether the path is in the staging folder of the import instead of Zephyr's
     */
    public static String buildPath(final Long entityId,
                                   final long attachmentId,
                                   final String fileName,
                                   final ZephyrAttachment.AttachmentKind kind,
                                   final boolean staged) {
        // The attachment root is read from Jira on each call.
        final String root = ComponentAccessor.getAttachmentPathManager().getAttachmentPath();
        // With root /data/att, staged, label L, entity 12, attachment 5 and file a.png, the result
        // is /data/att/raven-zephyr-import/L/12/5_a.png. A null entity id gives the folder "null".
        return String.join(File.separator,
                root,
                staged ? STAGING_FOLDER : ZEPHYR_FOLDER,
                kind.getLabel(),
                String.valueOf(entityId),
                attachmentId + "_" + fileName);
    }
}
