/*
 * Holds one attachment record: its own id, name and declared size, the id and type of the entity
 * it belongs to, and its bytes in a ByteArrayOutputStream supplied by the caller. All fields are
 * final and are set once by the constructor.
 */
package com.soldara.raven.hpqcimport.model;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents an HP Quality Center attachment.
 */
public class HPQCAttachment {

    private final int id;
    private final String name;
    private final int fileSize;
    private final int parentId;
    private final String parentType;
    /**
     * The constructor stores the caller's stream reference directly, so bytes written to that
     * stream later also show through getContent.
     */
    private final ByteArrayOutputStream content;

    public HPQCAttachment(int id, String name, int fileSize, int parentId, String parentType, ByteArrayOutputStream content) {
        this.id = id;
        this.name = name;
        this.fileSize = fileSize;
        this.parentId = parentId;
        this.parentType = parentType;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getParentId() {
        return parentId;
    }

    public String getParentType() {
        return parentType;
    }

    public ByteArrayOutputStream getContent() {
        return content;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final HPQCAttachment that = (HPQCAttachment) o;

        // Equality uses only id, parentId and parentType. Name, size and content are ignored, so
        // two attachments with the same id under the same parent compare equal even if their bytes
        // differ. hashCode uses the same three fields, so the two methods stay consistent.
        return id == that.id &&
                parentId == that.parentId &&
                Objects.equals(parentType, that.parentType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId, parentType);
    }
}
