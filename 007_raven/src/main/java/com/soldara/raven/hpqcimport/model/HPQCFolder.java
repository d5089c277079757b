package com.soldara.raven.hpqcimport.model;

import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Represents an HP Quality Center test plan folder.
 */
public class HPQCFolder {

    private final long id;
    private final long parentId;
    private final int order;
    private final String name;

    public HPQCFolder(long id, long parentId, int order, String name) {
        this.id = id;
        this.parentId = parentId;
        this.order = order;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, so fields added later show up without changing this.
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Equal only when all four fields match, so the same id with another name or order counts as a
     * different folder.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        final HPQCFolder folder = (HPQCFolder) o;

        return id == folder.id && parentId == folder.parentId && order == folder.order && Objects.equals(name, folder.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, keeping the two consistent.
        return Objects.hash(id, parentId, order, name);
    }
}
