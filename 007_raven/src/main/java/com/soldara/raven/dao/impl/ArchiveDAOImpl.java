/*
 * Loads archived test runs for a list of test execution issues and returns them grouped by
 * execution issue id. findTestRunsByExecIssues builds a parameterized IN query over five TestRun
 * columns and streams the matching rows through ActiveObjects into the callback made by
 * createRunCollector. That callback writes into the same map the public method returns, so the
 * result is filled as a side effect of the stream call. The callback reads only the test issue,
 * execution issue, status and finish date, all of which are in the select list.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import com.soldara.raven.dao.ArchiveDAO;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.bean.IssueArchiveRecord;
import com.soldara.raven.model.TestRun;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class ArchiveDAOImpl implements ArchiveDAO {

    private final DAOContext dao;
    private final ActiveObjects activeObjects;

    public ArchiveDAOImpl(DAOContext dao, ActiveObjects activeObjects) {
        this.dao = dao;
        this.activeObjects = activeObjects;
    }

    @Override
    public Map<Long, List<IssueArchiveRecord>> findTestRunsByExecIssues(List<Long> executionIssuesIds) {
        // Empty input returns an empty mutable map straight away, so no IN clause with zero
        // placeholders is ever built.
        if (executionIssuesIds.isEmpty()) {
            return new HashMap<>();
        }

        final String fields = String.join(",",
                "ID",
                "TEST_EXEC_ISSUE",
                "TEST_ISSUE_ID",
                "STATUS",
                "FINISH_DATE");

        // One "?" per id: three ids give ?,?,? and the ids from executionIssuesIds.toArray() are
        // bound to them in the same order.
        final List<String> placeholders = Stream.generate(() -> "?")
                .limit(executionIssuesIds.size())
                .collect(Collectors.toList());

        final String condition = dao.inClause(dao.column("TEST_EXEC_ISSUE"), placeholders);

        Query query = Query
                .select(fields)
                .from(TestRun.class)
                .where(condition, executionIssuesIds.toArray());

        // Filled only by the callback passed to activeObjects.stream below; nothing from the
        // stream call itself is used.
        Map<Long, List<IssueArchiveRecord>> result = new HashMap<>();

        activeObjects.stream(
                TestRun.class,
                query,
                createRunCollector(result));

        return result;
    }

    // Groups the streamed test runs by their test execution issue
    private EntityStreamCallback<TestRun, Integer> createRunCollector(
            Map<Long, List<IssueArchiveRecord>> result) {
        return testRun -> {
            Long testIssueId = testRun.getTestIssueId();
            Long testExecIssue = testRun.getTestExecIssue();

            // Runs with no test issue id are skipped, so an execution issue whose runs all lack
            // one gets no key at all in the result.
            if (testIssueId == null) {
                return;
            }
            final IssueArchiveRecord newTestRun = new IssueArchiveRecord(
                    testExecIssue,
                    testIssueId,
                    testRun.getStatus(),
                    testRun.getFinishDate()
            );

            // The first run seen for an execution issue creates a mutable list, and later runs
            // append to it; a null execution issue id is allowed as a HashMap key.
            if (result.containsKey(testExecIssue)) {
                List<IssueArchiveRecord> records = result.get(testExecIssue);
                records.add(newTestRun);
                result.put(testExecIssue, records);
            } else {
                result.put(testExecIssue, Lists.newArrayList(newTestRun));
            }
        };
    }
}
