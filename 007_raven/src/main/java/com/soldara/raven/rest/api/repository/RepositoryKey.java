/*
 * Value key pairing a numeric id with a FolderType, so that entries of different types with the
 * same id stay distinct in maps and sets.
 */
package com.soldara.raven.rest.api.repository;

import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RepositoryKey {

    private final long id;

    private final FolderType type;

    public RepositoryKey(long id, FolderType type) {
        this.id = id;
        this.type = type;
    }

    public FolderType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    /**
     * Hashes the type by its name() string. A null type makes this throw NullPointerException,
     * while equals accepts a null type.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(type.name())
                .build();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RepositoryKey)) {
            return false;
        }
        RepositoryKey other = (RepositoryKey) obj;
        return new EqualsBuilder()
                .append(id, other.id)
                .append(type, other.type)
                .isEquals();
    }
}
