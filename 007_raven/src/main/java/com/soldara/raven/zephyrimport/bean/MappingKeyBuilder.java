package com.soldara.raven.zephyrimport.bean;

import com.soldara.raven.zephyrimport.service.impl.ExecutionUtils;

import java.util.Objects;

/**
 * Matches Test Executions and Test Plans of the Zephyr import by cycle and version.
 */
public final class MappingKeyBuilder {
    private final Integer cycleId;
    private final Long versionId;

    private MappingKeyBuilder(Integer cycleId, Long versionId) {
        this.cycleId = cycleId;
        this.versionId = versionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Takes the plan's cycle and version, so a plan and the executions keyed by the same ids
     * match.
     */
    public static Builder from(ExecutionUtils plan) {
        return builder().cycleId(plan.getCycleId()).versionId(plan.getVersionId());
    }

    public Integer getCycleId() {
        return cycleId;
    }

    public Long getVersionId() {
        return versionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MappingKeyBuilder that = (MappingKeyBuilder) o;
        // Null ids are equal to each other: two keys with no cycle and the same version match.
        return Objects.equals(cycleId, that.cycleId) && Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cycleId, versionId);
    }

    public static final class Builder {
        private Integer cycleId;
        private Long versionId;

        public Builder cycleId(Integer cycleId) {
            this.cycleId = cycleId;
            return this;
        }

        public Builder versionId(Long versionId) {
            this.versionId = versionId;
            return this;
        }

        /**
         * Either id may stay null.
         */
        public MappingKeyBuilder build() {
            return new MappingKeyBuilder(cycleId, versionId);
        }
    }
}
