package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.jira.project.version.Version;
import com.soldara.raven.zephyrimport.model.ZephyrCycle;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * What a Test Plan made by the Zephyr import stands for: a cycle of a version, or the ad hoc
 * executions of a version (no cycle). A null version stands for unscheduled.
 */
public final class ExecutionUtils {
    /**
     * Null for the ad hoc executions of a version, which have no cycle.
     */
    @Nullable
    private final ZephyrCycle cycle;
    /**
     * Only read when there is no cycle; with a cycle, the version id comes from the cycle itself.
     */
    @Nullable
    private final Version version;
    /**
     * Takes no part in equals or hashCode.
     */
    private final String summary;

    private ExecutionUtils(@Nullable ZephyrCycle cycle, @Nullable Version version, String summary) {
        this.cycle = cycle;
        this.version = version;
        this.summary = summary;
    }

    public static ExecutionUtils create(@Nullable ZephyrCycle cycle, @Nullable Version version, String summary) {
        return new ExecutionUtils(cycle, version, summary);
    }

    public static ExecutionUtils create(@Nullable Version version, String summary) {
        return new ExecutionUtils(null, version, summary);
    }

    @Nullable
    public ZephyrCycle getCycle() {
        return cycle;
    }

    @Nullable
    public Version getVersion() {
        return version;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isAdHoc() {
        return cycle == null;
    }

    @Nullable
    public Integer getCycleId() {
        return cycle == null ? null : cycle.getID();
    }

    /**
     * The cycle's version id wins over the version field, so a cycle paired with some other
     * version still reports the cycle's version.
     */
    @Nullable
    public Long getVersionId() {
        if (cycle != null) {
            return cycle.getVersionId();
        }
        return version == null ? null : version.getId();
    }

    /**
     * Equal by cycle id and version id only, so two instances with different summaries for the
     * same cycle are one key in a set or map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExecutionUtils that = (ExecutionUtils) o;
        return Objects.equals(getCycleId(), that.getCycleId()) && Objects.equals(getVersionId(), that.getVersionId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCycleId(), getVersionId());
    }
}
