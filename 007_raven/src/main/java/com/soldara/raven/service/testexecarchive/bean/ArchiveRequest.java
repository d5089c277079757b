package com.soldara.raven.service.testexecarchive.bean;

import com.atlassian.jira.user.ApplicationUser;

/**
 * One run of the automated archiving: how old test executions must be, the user that archives
 * them, and how long the run may take. Issues are read in chunks of CHUNK_SIZE.
 */
public class ArchiveRequest {
    /**
     * The same for every request. getChunkSize only exposes this constant.
     */
    static final int CHUNK_SIZE = 100;

    private final long ageMillis;
    private final ApplicationUser user;
    private final long minIssueAge;
    private final long maxRunDuration;

    /**
     * Values are stored as given. Nothing here checks that they are positive or that the user is
     * set.
     */
    public ArchiveRequest(long ageMillis, ApplicationUser user, long minIssueAge, long maxRunDuration) {
        this.ageMillis = ageMillis;
        this.user = user;
        this.minIssueAge = minIssueAge;
        this.maxRunDuration = maxRunDuration;
    }

    public long getAgeMillis() {
        return ageMillis;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public long getMinIssueAge() {
        return minIssueAge;
    }

    public long getMaxRunDuration() {
        return maxRunDuration;
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }
}
