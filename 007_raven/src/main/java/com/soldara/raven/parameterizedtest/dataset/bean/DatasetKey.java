package com.soldara.raven.parameterizedtest.dataset.bean;

import java.util.Objects;

/**
 * Identifies a dataset: the owning entity and its type and, where the entity has several, the
 * parameterized test (for a test, its test version).
 */
public final class DatasetKey {

    private final long entityId;
    private final DatasetEntityType entityType;
    /**
     * Null when the key names the whole entity; a key with an id is a different key.
     */
    private final Long parameterizedTestId;

    private DatasetKey(long entityId, DatasetEntityType entityType, Long parameterizedTestId) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.parameterizedTestId = parameterizedTestId;
    }

    public static DatasetKey of(long entityId, DatasetEntityType entityType) {
        return new DatasetKey(entityId, entityType, null);
    }

    public static DatasetKey of(long entityId, DatasetEntityType entityType, Long parameterizedTestId) {
        return new DatasetKey(entityId, entityType, parameterizedTestId);
    }

    public long getEntityId() {
        return entityId;
    }

    public DatasetEntityType getEntityType() {
        return entityType;
    }

    public Long getParameterizedTestId() {
        return parameterizedTestId;
    }

    /** Same as {@link #getParameterizedTestId()}: for a test, the id of its test version. */
    public Long getVersionId() {
        return parameterizedTestId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatasetKey)) {
            return false;
        }
        final DatasetKey other = (DatasetKey) o;
        // All three parts must match: of(1, TEST) does not equal of(1, TEST, 7).
        return entityId == other.entityId && entityType == other.entityType
                && Objects.equals(parameterizedTestId, other.parameterizedTestId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares, so equal keys land in the same bucket
        // of a map or set.
        return Objects.hash(entityId, entityType, parameterizedTestId);
    }

    @Override
    public String toString() {
        // Gives TEST_RUN:42, or TEST:10:7 when a parameterized test id is set.
        return entityType + ":" + entityId + (parameterizedTestId == null ? "" : ":" + parameterizedTestId);
    }
}
