package com.soldara.raven.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

/**
 * A file attached as evidence to a test run, step result, step or example step.
 */
public interface Attachment extends Entity {

    /**
     * Ordinal of the AttachmentEntityType of the entity the file belongs to.
     */
    int getType();
    /**
     * Stored as an ordinal, so reordering AttachmentEntityType changes the meaning of existing
     * rows.
     */
    void setType(int type);

    /**
     * Indexed for lookup by owner; which table the id refers to depends on the type.
     */
    @Indexed
    int getEntityId();
    void setEntityId(int entityId);

    /**
     * IssueDAOImpl.getAttachmentIds selects on this column as ISSUE_ID.
     */
    long getIssueId();
    void setIssueId(long issueId);

    String getFileName();
    void setFileName(String fileName);

    long getFileSize();
    void setFileSize(long fileSize);

    String getMimeType();
    void setMimeType(String mimeType);

    String getAuthor();
    void setAuthor(String author);

    Date getCreated();
    void setCreated(Date created);
}
