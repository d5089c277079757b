package com.soldara.raven.zephyrimport.bean;

import java.util.Objects;
import java.util.Optional;

/**
 * Identifies a Test Execution made by the Zephyr import: the executions of a version, of a cycle,
 * or of a folder of a cycle, in a project.
 */
public final class ExecutionMappingKey {
    /** Stands for a missing version, cycle or folder in Zephyr's tables. */
    public static final Integer DEFAULT_VALUE = -1;
    /** Issue id recorded for an issue that could not be created. */
    public static final Long FAILED = -1L;

    private final long projectId;
    private final Long versionId;
    /**
     * Null and DEFAULT_VALUE are different keys: cycleId(null) and cycleId(-1) do not match, as
     * equals compares the values as given.
     */
    private final Integer cycleId;
    private final Integer folderId;
    /**
     * Carried with the key but left out of equals and hashCode, so keys that differ only in sprint
     * match the same execution.
     */
    private final Long sprintId;
    private final boolean folderMapping;

    private ExecutionMappingKey(Builder builder) {
        this.projectId = builder.projectId;
        this.versionId = builder.versionId;
        this.cycleId = builder.cycleId;
        this.folderId = builder.folderId;
        this.sprintId = builder.sprintId;
        this.folderMapping = builder.folderMapping;
    }

    public static Builder builder(long projectId) {
        return new Builder(projectId);
    }

    public long getProjectId() {
        return projectId;
    }

    public Optional<Long> getVersionId() {
        return Optional.ofNullable(versionId);
    }

    public Optional<Integer> getCycleId() {
        return Optional.ofNullable(cycleId);
    }

    public Optional<Integer> getFolderId() {
        return Optional.ofNullable(folderId);
    }

    public Optional<Long> getSprintId() {
        return Optional.ofNullable(sprintId);
    }

    public boolean isFolderMapping() {
        return folderMapping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExecutionMappingKey that = (ExecutionMappingKey) o;
        // folderMapping takes part in equality: a folder key and a cycle key with the same ids are
        // different keys.
        return projectId == that.projectId && folderMapping == that.folderMapping && Objects.equals(versionId, that.versionId)
                && Objects.equals(cycleId, that.cycleId) && Objects.equals(folderId, that.folderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId, versionId, cycleId, folderId, folderMapping);
    }

    public static final class Builder {
        private final long projectId;
        private Long versionId;
        private Integer cycleId;
        private Integer folderId;
        private Long sprintId;
        private boolean folderMapping;

        private Builder(long projectId) {
            this.projectId = projectId;
        }

        public Builder versionId(Long versionId) {
            this.versionId = versionId;
            return this;
        }

        public Builder cycleId(Integer cycleId) {
            this.cycleId = cycleId;
            return this;
        }

        public Builder folderId(Integer folderId) {
            this.folderId = folderId;
            return this;
        }

        public Builder sprintId(Long sprintId) {
            this.sprintId = sprintId;
            return this;
        }

        /**
         * Only switches folder mapping on; a builder cannot clear it.
         */
        public Builder folderMapping() {
            this.folderMapping = true;
            return this;
        }

        public ExecutionMappingKey build() {
            return new ExecutionMappingKey(this);
        }
    }
}
