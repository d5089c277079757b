/*
 * Jira temporary attachment extended with the entity id and type it belongs to, which the session
 * monitor uses to select uploads per entity.
 */
package com.soldara.raven.attachment;

import com.atlassian.jira.issue.attachment.TemporaryAttachment;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class RavenTemporaryAttachment extends TemporaryAttachment {

    private final Integer entityId;
    private final AttachmentEntityType entityType;

    public RavenTemporaryAttachment(Long id, Long issueId, Integer entityId, AttachmentEntityType entityType, File file,
                                    String filename, String mimetype) {
        super(id, issueId, file, filename, mimetype);
        this.entityId = entityId;
        this.entityType = entityType;
    }

    /**
     * May be null, in which case getByEntityId never selects it.
     */
    @Nullable
    public Integer getEntityId() {
        return entityId;
    }

    public AttachmentEntityType getEntityType() {
        return entityType;
    }


}
