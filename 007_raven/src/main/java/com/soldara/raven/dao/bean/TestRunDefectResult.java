package com.soldara.raven.dao.bean;

import java.util.List;
import java.util.stream.Stream;

/**
 * The defects of a set of test runs, split into local defects and defects of linked applications.
 */
public class TestRunDefectResult {

    private final List<TestRunDefectRecord> localDefects;
    private final List<TestRunDefectRecord> remoteDefects;

    /**
     * Both lists are kept as passed. Each getter opens a new stream over its list, so it can be
     * called again after an earlier stream is used up.
     */
    public TestRunDefectResult(List<TestRunDefectRecord> localDefects, List<TestRunDefectRecord> remoteDefects) {
        this.localDefects = localDefects;
        this.remoteDefects = remoteDefects;
    }

    public Stream<TestRunDefectRecord> getLocalDefects() {
        return localDefects.stream();
    }

    public Stream<TestRunDefectRecord> getRemoteDefects() {
        return remoteDefects.stream();
    }

    /**
     * One defect of one test run; the remote defect info is the id of the linked application.
     */
    public static class TestRunDefectRecord {

        /**
         * Only defectIssueId is boxed and may be null; the test run id is always set.
         */
        private final int testRunId;
        private final Long defectIssueId;
        private final String remoteDefectInfo;

        public TestRunDefectRecord(int testRunId, Long defectIssueId, String remoteDefectInfo) {
            this.testRunId = testRunId;
            this.defectIssueId = defectIssueId;
            this.remoteDefectInfo = remoteDefectInfo;
        }

        public int getTestRunId() {
            return testRunId;
        }

        public Long getDefectIssueId() {
            return defectIssueId;
        }

        public String getRemoteDefectInfo() {
            return remoteDefectInfo;
        }
    }
}
