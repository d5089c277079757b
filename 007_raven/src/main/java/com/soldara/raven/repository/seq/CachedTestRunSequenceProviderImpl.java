package com.soldara.raven.repository.seq;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.soldara.raven.model.TestRun;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the last rank given per Test Execution for a few minutes after its last use. A counter starts from the
 * highest rank stored for the execution, archived runs included, so a rank is never handed out twice.
 */
public class CachedTestRunSequenceProviderImpl implements CachedTestRunSequenceProvider {

    private static final Logger logger = LoggerFactory.getLogger(CachedTestRunSequenceProviderImpl.class);

    private final ActiveObjects activeObjects;

    /**
     * The cache holds up to 10000 Test Executions. An execution unused for 5 minutes is dropped,
     * and its next rank is then read from the database again.
     */
    private final Cache<Long, AtomicInteger> lastRanks = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build();

    public CachedTestRunSequenceProviderImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public int next(long testExecIssueId) {
        try {
            // The loader runs only when the execution is not cached. incrementAndGet is atomic, so
            // concurrent callers for one execution get different ranks.
            return lastRanks.get(testExecIssueId, () -> new AtomicInteger(readHighestRank(testExecIssueId)))
                    .incrementAndGet();
        } catch (ExecutionException e) {
            // The counter could not be loaded: nothing is kept, and the rank comes straight from the database.
            logger.error("Could not read the ranks of the Test Runs of Test Execution {}", testExecIssueId, e);
            return readHighestRank(testExecIssueId) + 1;
        }
    }

    @Override
    public void clear(Collection<Long> testExecIssueIds) {
        if (CollectionUtils.isEmpty(testExecIssueIds)) {
            return;
        }
        // Null ids are dropped before the entries are invalidated.
        lastRanks.invalidateAll(testExecIssueIds.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
    }

    private int readHighestRank(long testExecIssueId) {
        // Only ID and RANK are read, and only for the single run with the highest rank.
        TestRun[] last = activeObjects.find(TestRun.class,
                Query.select("ID, RANK").where("TEST_EXEC_ISSUE = ?", testExecIssueId).order("RANK DESC").limit(1));
        // An execution with no runs gives 0, so its first run gets rank 1. A highest rank of 4
        // gives 5 next.
        return last.length == 0 ? 0 : last[0].getRank();
    }
}
