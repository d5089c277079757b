package com.soldara.raven.appmigration.beans.test;

/**
 * A test version to migrate: the test issue, the version and the number of versions of the test.
 */
public class MigrationTestRef {

    /**
     * This class has no JsonProperty annotations, unlike the beans around it.
     */
    private final long issueId;
    private final int versionId;
    /**
     * Nothing ties versionIndex to versionId; both are given separately.
     */
    private final int versionIndex;

    public MigrationTestRef(long issueId, int versionId, int versionIndex) {
        this.issueId = issueId;
        this.versionId = versionId;
        this.versionIndex = versionIndex;
    }

    public long getIssueId() {
        return issueId;
    }

    public int getVersionId() {
        return versionId;
    }

    public int getVersionIndex() {
        return versionIndex;
    }
}
