package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.model.Attachment;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The records of the evidence files attached to test runs, step results and example steps; the
 * entity type is stored by its ordinal.
 */
@RavenComponent
public interface AttachmentRepository {

    /**
     * entityType is the ordinal of AttachmentEntityType, so reordering that enum changes the
     * meaning of stored rows.
     */
    Attachment create(int entityId, int entityType, long issueId, String fileName, long fileSize, String mimeType,
            String author, Date created);

    Attachment findById(int id);

    List<Attachment> findByEntity(int entityId, int entityType);

    List<Integer> findIdsByEntity(int entityId, int entityType);

    /**
     * getAttachments gives the same result; neither touches the database when the set is empty.
     */
    List<Attachment> findByEntities(Set<Integer> entityIds, AttachmentEntityType entityType);

    List<Attachment> getAttachments(Set<Integer> entityIds, AttachmentEntityType entityType);

    /**
     * The attachments of the test step results.
     */
    Set<Attachment> findByEntityIds(Set<Integer> stepResultIds);

    void delete(Attachment attachment);

    /**
     * Removes every record of the entity and type in one statement.
     */
    void deleteAttachments(int entityId, int entityType);
}
