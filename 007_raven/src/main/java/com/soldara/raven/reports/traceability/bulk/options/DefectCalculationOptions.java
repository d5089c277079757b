package com.soldara.raven.reports.traceability.bulk.options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * What the defect traceability report attaches to each defect: which test runs count (test
 * environments, test plan and fix versions of their test executions), whether every run or one run
 * per test is shown, and whether the runs are attached at all.
 */
public final class DefectCalculationOptions {

    /**
     * How the test runs of a defect are listed.
     */
    public enum DefectDisplayMode {
        /**
         * Every test run the defect is linked to
         */
        ALL,
        /**
         * One test run per test: the latest one the defect is linked to
         */
        DISTINCT;

        /**
         * The mode of the given name, ignoring case; a missing or unknown name gives {@link #ALL}.
         */
        public static DefectDisplayMode safeValueOf(String name) {
            // Null, empty or whitespace-only names give ALL.
            if (StringUtils.isBlank(name)) {
                return ALL;
            }
            for (DefectDisplayMode mode : values()) {
                // The name is trimmed and its case ignored, so " distinct " gives DISTINCT.
                if (mode.name().equalsIgnoreCase(name.trim())) {
                    return mode;
                }
            }
            // Unknown names fall back to ALL, where Enum.valueOf would throw.
            return ALL;
        }
    }

    private final boolean flag;
    private final List<String> testEnvironments;
    private final String testPlan;
    private final List<String> testRunFixVersions;
    private final DefectDisplayMode displayMode;

    private DefectCalculationOptions(Builder builder) {
        this.flag = builder.flag;
        // The builder's lists are copied and wrapped. Later changes to the passed-in lists do not
        // reach the options, and callers cannot modify what the getters return.
        this.testEnvironments = Collections.unmodifiableList(new ArrayList<>(builder.testEnvironments));
        this.testPlan = builder.testPlan;
        this.testRunFixVersions = Collections.unmodifiableList(new ArrayList<>(builder.testRunFixVersions));
        this.displayMode = builder.displayMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * When set, the defects come without their test runs (the report screen fetches them on
     * demand); the export leaves it unset so every defect carries its runs.
     */
    public boolean isFlag() {
        return flag;
    }

    /**
     * Names of the test environments a run's test execution must have one of; empty for any
     */
    public List<String> getTestEnvironments() {
        return testEnvironments;
    }

    /**
     * Key or id of the test plan a run's test execution must belong to; blank for any
     */
    public String getTestPlan() {
        return testPlan;
    }

    /**
     * Ids or names of the fix versions a run's test execution must have one of; empty for any
     */
    public List<String> getTestRunFixVersions() {
        return testRunFixVersions;
    }

    public DefectDisplayMode getDisplayMode() {
        return displayMode;
    }

    public boolean isDistinctTestRuns() {
        return displayMode == DefectDisplayMode.DISTINCT;
    }

    public static final class Builder {
        private boolean flag;
        /**
         * Defaults: no environment, plan or fix version filter, every run listed, and runs
         * attached.
         */
        private List<String> testEnvironments = Collections.emptyList();
        private String testPlan;
        private List<String> testRunFixVersions = Collections.emptyList();
        private DefectDisplayMode displayMode = DefectDisplayMode.ALL;

        private Builder() {
        }

        public Builder withFlag(boolean flag) {
            this.flag = flag;
            return this;
        }

        public Builder withTestEnvironments(List<String> testEnvironments) {
            // Null is stored as an empty list, which means any environment.
            this.testEnvironments = testEnvironments != null ? testEnvironments : Collections.emptyList();
            return this;
        }

        public Builder withTestPlan(String testPlan) {
            // Not normalised: null and blank both mean any plan.
            this.testPlan = testPlan;
            return this;
        }

        public Builder withTestRunFixVersions(List<String> testRunFixVersions) {
            this.testRunFixVersions = testRunFixVersions != null ? testRunFixVersions : Collections.emptyList();
            return this;
        }

        public Builder withDisplayMode(DefectDisplayMode displayMode) {
            // Null falls back to ALL, so getDisplayMode never returns null.
            this.displayMode = displayMode != null ? displayMode : DefectDisplayMode.ALL;
            return this;
        }

        /**
         * A builder can build several times; each options object gets its own copy of the lists.
         */
        public DefectCalculationOptions build() {
            return new DefectCalculationOptions(this);
        }
    }
}
