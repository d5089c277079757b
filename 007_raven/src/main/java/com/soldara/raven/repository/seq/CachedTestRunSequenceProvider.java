package com.soldara.raven.repository.seq;

import com.soldara.raven.RavenComponent;

import java.util.Collection;

/**
 * Hands out the ranks of new Test Runs of a Test Execution. The last rank given is kept per Test Execution,
 * so only the first call for an execution reads the database.
 */
@RavenComponent
public interface CachedTestRunSequenceProvider {

    /**
     * The rank for the next Test Run added to the Test Execution: one above the highest rank it holds.
     */
    int next(long testExecIssueId);

    /**
     * Forgets the ranks kept for the given Test Executions, so that the next call reads them again.
     */
    void clear(Collection<Long> testExecIssueIds);
}
