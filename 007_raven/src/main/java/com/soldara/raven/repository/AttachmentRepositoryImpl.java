package com.soldara.raven.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;

public class AttachmentRepositoryImpl implements AttachmentRepository {

    /**
     * An entity id is only unique within its type, so every lookup binds both the id and the type
     * ordinal, in that order.
     */
    private static final String BY_ENTITY = "ENTITY_ID = ? AND TYPE = ?";

    private final ActiveObjects activeObjects;

    public AttachmentRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Attachment create(int entityId, int entityType, long issueId, String fileName, long fileSize,
            String mimeType, String author, Date created) {
        return activeObjects.create(Attachment.class,
                new DBParam("ENTITY_ID", entityId),
                new DBParam("TYPE", entityType),
                new DBParam("ISSUE_ID", issueId),
                new DBParam("FILE_NAME", fileName),
                new DBParam("FILE_SIZE", fileSize),
                new DBParam("MIME_TYPE", mimeType),
                new DBParam("AUTHOR", author),
                new DBParam("CREATED", created));
    }

    @Override
    public Attachment findById(int id) {
        return activeObjects.get(Attachment.class, id);
    }

    @Override
    public List<Attachment> findByEntity(int entityId, int entityType) {
        // Sorted by ID ascending, so the result keeps a stable order across calls.
        return Arrays.asList(activeObjects.find(Attachment.class,
                Query.select().where(BY_ENTITY, entityId, entityType).order("ID ASC")));
    }

    @Override
    public List<Integer> findIdsByEntity(int entityId, int entityType) {
        // Loads the full entities just to read their ids.
        return findByEntity(entityId, entityType).stream().map(Entity::getID).collect(Collectors.toList());
    }

    @Override
    public List<Attachment> findByEntities(Set<Integer> entityIds, AttachmentEntityType entityType) {
        // A null or empty set returns early, so no query is built with an empty list.
        if (CollectionUtils.isEmpty(entityIds)) {
            return Collections.emptyList();
        }
        // The query matches on ENTITY_ID alone, so rows of other types that share those ids are
        // fetched and then dropped here by comparing ordinals.
        return ActiveObjectsUtil.findWithList(activeObjects, Attachment.class, null, "ENTITY_ID", entityIds.toArray())
                .stream()
                .filter(attachment -> attachment.getType() == entityType.ordinal())
                .collect(Collectors.toList());
    }

    @Override
    public List<Attachment> getAttachments(Set<Integer> entityIds, AttachmentEntityType entityType) {
        return findByEntities(entityIds, entityType);
    }

    @Override
    public Set<Attachment> findByEntityIds(Set<Integer> stepResultIds) {
        // The HashSet drops the ID order that findByEntities keeps.
        return new HashSet<>(findByEntities(stepResultIds, AttachmentEntityType.TEST_STEP_RESULT));
    }

    @Override
    public void delete(Attachment attachment) {
        activeObjects.delete(attachment);
    }

    @Override
    public void deleteAttachments(int entityId, int entityType) {
        // Deletes the rows in SQL without loading them, so no entity instances are touched.
        activeObjects.deleteWithSQL(Attachment.class, BY_ENTITY, entityId, entityType);
    }
}
