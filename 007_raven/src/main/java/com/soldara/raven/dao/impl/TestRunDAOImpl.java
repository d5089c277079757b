package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Iterables;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.dao.bean.DefectIdMatcher;
import com.soldara.raven.dao.bean.DefectRecordBean;
import com.soldara.raven.dao.bean.TestRunStatusRecord;
import com.soldara.raven.dao.bean.TestRunStepAttachmentBean;
import com.soldara.raven.dao.query.TestRunQuery;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Reads test runs with ActiveObjects queries and, where issues of the host are joined, with SQL
 * through the DAO context.
 */
public class TestRunDAOImpl implements TestRunDAO {

    /**
     * Upper bound on values in one IN list. Every lookup by a list of ids is split into chunks of
     * this size, which keeps each list within the 1000-expression limit Oracle puts on IN lists.
     */
    private static final int IN_BATCH = 1_000;
    /**
     * This assignee key asks for runs with no assignee (ASSIGNEE IS NULL), not for a match on the
     * key.
     */
    private static final String NULL_ASSIGNEE = "__NULL__";
    /**
     * Stored ARCHIVED value of an archived run. Any other value, including NULL, counts as not
     * archived.
     */
    private static final String ARCHIVED = "Y";

    private final DAOContext daoContext;
    private final ActiveObjects activeObjects;

    public TestRunDAOImpl(DAOContext daoContext, ActiveObjects activeObjects) {
        this.daoContext = daoContext;
        this.activeObjects = activeObjects;
    }

    @Override
    public boolean needsPartitioning() {
        // True only on Oracle and SQL Server.
        return ActiveObjectsUtil.isOracle() || ActiveObjectsUtil.isMSSQL();
    }

    /**
     * Collects the selected column of the matching runs. Null column values are dropped, so the
     * set can be smaller than the number of runs. An empty status list means all statuses.
     */
    @Override
    public Set<Long> findIds(TestRunQuery query) {
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (!query.getStatusIds().isEmpty()) {
            conditions.add("STATUS IN (" + placeholders(query.getStatusIds().size()) + ")");
            query.getStatusIds().forEach(status -> params.add(status.intValue()));
        }
        if (query.getArchived() != null) {
            // NULL needs its own test because "ARCHIVED <> ?" is not true for a NULL column in
            // SQL.
            conditions.add(query.getArchived() ? "ARCHIVED = ?" : "(ARCHIVED IS NULL OR ARCHIVED <> ?)");
            params.add(ARCHIVED);
        }
        String where = conditions.isEmpty() ? null : String.join(" AND ", conditions);
        String column = query.getColumn();
        // Null test ids read the whole table in one query. An empty list goes through findIn and
        // yields no ids, not all of them.
        List<TestRun> runs = query.getTestIds() == null
                ? Arrays.asList(activeObjects.find(TestRun.class, select("ID, " + column, where, params.toArray())))
                : findIn("ID, " + column, "TEST_ISSUE_ID", query.getTestIds(), where, params.toArray());
        return runs.stream().map(run -> columnValue(run, column)).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Maps the entity column back to its getter. Any name other than the two issue columns yields
     * the run id.
     */
    private static Long columnValue(TestRun run, String column) {
        return "TEST_ISSUE_ID".equals(column) ? run.getTestIssueId()
                : "TEST_EXEC_ISSUE".equals(column) ? run.getTestExecIssue() : Long.valueOf(run.getID());
    }

    /**
     * Test ids of runs in the given executions that pass every given filter. Null or empty
     * executions give an empty set. A null withComments or withEvidences, or a false withDefects,
     * applies no filter.
     */
    @Override
    public Set<Long> findTestIdsByTestExecutions(Collection<Long> testExecIds, List<Long> statusIds, String assigneeKey,
            boolean withDefects, String executedByKey, Boolean withComments, Boolean withEvidences, Date startDate,
            String startOperator, Date finishDate, String finishOperator) {
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (statusIds != null && !statusIds.isEmpty()) {
            conditions.add("STATUS IN (" + placeholders(statusIds.size()) + ")");
            statusIds.forEach(status -> params.add(status.intValue()));
        }
        // An empty or null key adds no assignee condition.
        if (NULL_ASSIGNEE.equals(assigneeKey)) {
            conditions.add("ASSIGNEE IS NULL");
        } else if (StringUtils.isNotEmpty(assigneeKey)) {
            conditions.add("ASSIGNEE = ?");
            params.add(assigneeKey);
        }
        if (StringUtils.isNotEmpty(executedByKey)) {
            conditions.add("USER = ?");
            params.add(executedByKey);
        }
        addDateCondition(conditions, params, "START_DATE", startDate, startOperator);
        addDateCondition(conditions, params, "FINISH_DATE", finishDate, finishOperator);
        String where = conditions.isEmpty() ? null : String.join(" AND ", conditions);

        // findIn binds the IN values before params, matching its "column IN (...) AND where" text.
        Stream<TestRun> runs = findIn("*", "TEST_EXEC_ISSUE", testExecIds, where, params.toArray()).stream();
        // This filter runs in memory: a blank comment counts as no comment.
        if (withComments != null) {
            runs = runs.filter(run -> StringUtils.isNotBlank(run.getComment()) == withComments);
        }
        List<TestRun> matching = runs.collect(Collectors.toList());
        // Defect and evidence lookups run only for the runs left by the earlier filters, one query
        // per chunk. An empty list issues no query.
        if (withDefects) {
            Set<Integer> withDefect = entityIds(matching, ids -> Arrays.stream(activeObjects.find(TestRunDefect.class,
                    select("ID, TEST_RUN_ID", "TEST_RUN_ID IN (" + placeholders(ids.size()) + ")", ids.toArray())))
                    .map(defect -> defect.getTestRun().getID()));
            matching = filter(matching, run -> withDefect.contains(run.getID()));
        }
        if (withEvidences != null) {
            // The TYPE placeholder comes before the IN list, so the ordinal is put in front of the
            // ids.
            Set<Integer> withEvidence = entityIds(matching, ids -> Arrays.stream(activeObjects.find(Attachment.class,
                    select("ID, ENTITY_ID", "TYPE = ? AND ENTITY_ID IN (" + placeholders(ids.size()) + ")",
                            prepend(AttachmentEntityType.TEST_RUN.ordinal(), ids))))
                    .map(Attachment::getEntityId));
            // True keeps runs with a run attachment; false keeps runs without one.
            matching = filter(matching, run -> withEvidence.contains(run.getID()) == withEvidences);
        }
        return matching.stream().map(TestRun::getTestIssueId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Adds a day-granular condition; a null date adds nothing.
     */
    private static void addDateCondition(List<String> conditions, List<Object> params, String column, Date date,
            String operator) {
        if (date == null) {
            return;
        }
        // Truncates to midnight in the JVM's default time zone.
        Date day = DateUtils.truncate(date, Calendar.DATE);
        Date nextDay = DateUtils.addDays(day, 1);
        // Example, for any time on day D: "<" gives column < D 00:00; "<=" gives column < D+1
        // 00:00; ">" gives column >= D+1 00:00; ">=" gives column >= D 00:00.
        switch (StringUtils.defaultString(operator)) {
            case "<":
                conditions.add(column + " < ?");
                params.add(day);
                break;
            case "<=":
            case "=<":
                conditions.add(column + " < ?");
                params.add(nextDay);
                break;
            case ">":
                conditions.add(column + " >= ?");
                params.add(nextDay);
                break;
            case ">=":
            case "=>":
                conditions.add(column + " >= ?");
                params.add(day);
                break;
            // An unknown or null operator matches the whole day D, from D 00:00 to D+1 00:00.
            default:
                conditions.add(column + " >= ? AND " + column + " < ?");
                params.add(day);
                params.add(nextDay);
        }
    }

    @Override
    public Set<Long> findTestExecutionIdsCompletedSince(Date date) {
        return Arrays.stream(activeObjects.find(TestRun.class, select("ID, TEST_EXEC_ISSUE", "FINISH_DATE >= ?", date)))
                .map(TestRun::getTestExecIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> findTestExecutionsWithCompletedTestRunsSince(Date date, Set<Long> allowedTestExecutionIds) {
        // A null or empty allowed set means no restriction, not an empty result.
        if (allowedTestExecutionIds == null || allowedTestExecutionIds.isEmpty()) {
            return findTestExecutionIdsCompletedSince(date);
        }
        // No null filter is needed here: an IN match on TEST_EXEC_ISSUE implies a non-null value.
        return findIn("ID, TEST_EXEC_ISSUE", "TEST_EXEC_ISSUE", allowedTestExecutionIds, "FINISH_DATE >= ?", date).stream()
                .map(TestRun::getTestExecIssue)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> findTestExecutionIdsAssignedToUser(ApplicationUser user, TestRunStatus status) {
        // A null status means any status.
        Query query = status == null
                ? select("ID, TEST_EXEC_ISSUE", "ASSIGNEE = ?", user.getKey())
                : select("ID, TEST_EXEC_ISSUE", "ASSIGNEE = ? AND STATUS = ?", user.getKey(), status.getId());
        return Arrays.stream(activeObjects.find(TestRun.class, query))
                .map(TestRun::getTestExecIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public List<TestRun> findByUserAndStatuses(ApplicationUser user, List<TestRunStatus> statuses) {
        List<Object> statusIds = statuses.stream().map(TestRunStatus::getId).collect(Collectors.toList());
        return Arrays.asList(activeObjects.find(TestRun.class, Query.select()
                .where("ASSIGNEE = ? AND STATUS IN (" + placeholders(statusIds.size()) + ")",
                        prepend(user.getKey(), statusIds))
                .order("ID ASC")));
    }

    /**
     * Test and execution issue ids of the runs, merged into one set. Run ids are narrowed to int,
     * the type of the entity id.
     */
    @Override
    public Set<Long> getIssueIds(Set<Long> testRunIds) {
        List<Integer> ids = testRunIds.stream().filter(Objects::nonNull).map(Long::intValue).collect(Collectors.toList());
        return findIn("ID, TEST_ISSUE_ID, TEST_EXEC_ISSUE", "ID", ids, null).stream()
                .flatMap(run -> Stream.of(run.getTestIssueId(), run.getTestExecIssue()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<TestRunBean> findByIssueIds(Collection<Long> issueIds, String column, ArchiveFilterMode archiveFilter) {
        // Any other mode, including null, adds no archive condition.
        String where = archiveFilter == ArchiveFilterMode.ARCHIVED_ENTITIES_ONLY ? "ARCHIVED = ?"
                : archiveFilter == ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY ? "(ARCHIVED IS NULL OR ARCHIVED <> ?)" : null;
        Object[] params = where == null ? new Object[0] : new Object[] {ARCHIVED};
        // Any column name other than TEST_EXEC_ISSUE matches on the test issue.
        String selected = "TEST_EXEC_ISSUE".equals(column) ? "TEST_EXEC_ISSUE" : "TEST_ISSUE_ID";
        // A missing test or execution id becomes 0 in the bean.
        return findIn("ID, TEST_ISSUE_ID, TEST_EXEC_ISSUE", selected, issueIds, where, params).stream()
                .map(run -> TestRunBean.createBuilder(run.getTestIssueId() == null ? 0 : run.getTestIssueId(),
                        run.getTestExecIssue() == null ? 0 : run.getTestExecIssue()).withId(run.getID()).build())
                .collect(Collectors.toSet());
    }

    /**
     * A run is archived at dateTime when its latest archive or restore entry at or before that
     * time is an archive. Runs with no such entry are not returned.
     */
    @Override
    public Set<Integer> findArchivedTestRunIds(List<Issue> tests, DateTime dateTime) {
        List<Long> testIds = tests.stream().filter(Objects::nonNull).map(Issue::getId).collect(Collectors.toList());
        List<Integer> runIds = findIn("ID", "TEST_ISSUE_ID", testIds, null).stream().map(TestRun::getID)
                .collect(Collectors.toList());
        Map<Integer, String> lastAction = new HashMap<>();
        for (List<Integer> chunk : Iterables.partition(runIds, IN_BATCH)) {
            // Layout: the two actions, the cutoff, then the run ids, in placeholder order; e.g. a
            // chunk of 3 runs gives 6 params.
            Object[] params = new Object[chunk.size() + 3];
            params[0] = TestRunActivityType.TEST_RUN_ARCHIVED.name();
            params[1] = TestRunActivityType.TEST_RUN_RESTORED.name();
            params[2] = dateTime.toDate();
            System.arraycopy(chunk.toArray(), 0, params, 3, chunk.size());
            // Ascending order lets each later put overwrite the earlier one, leaving the latest
            // action per run. ID breaks ties of equal CREATED.
            ActivityEntry[] entries = activeObjects.find(ActivityEntry.class, Query.select()
                    .where("ACTION IN (?, ?) AND CREATED <= ? AND TEST_RUN_ID IN (" + placeholders(chunk.size()) + ")", params)
                    .order("CREATED ASC, ID ASC"));
            for (ActivityEntry entry : entries) {
                lastAction.put(entry.getTestRun().getID(), entry.getAction());
            }
        }
        return lastAction.entrySet().stream()
                .filter(entry -> TestRunActivityType.TEST_RUN_ARCHIVED.name().equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    @Override
    public List<Pair<Long, Long>> findRunsWithInvalidTests() {
        return findRunsWithoutIssue("TEST_ISSUE_ID");
    }

    @Override
    public List<Pair<Long, Long>> findRunsWithInvalidExecutions() {
        return findRunsWithoutIssue("TEST_EXEC_ISSUE");
    }

    /**
     * Runs whose issue in the column has no row in the issue table. The left join leaves JI.id
     * NULL, which also happens when the column is NULL. Pairs are (execution id, test id), either
     * possibly null.
     */
    private List<Pair<Long, Long>> findRunsWithoutIssue(String column) {
        StringBuilder query = new StringBuilder("SELECT TR.").append(daoContext.column("TEST_EXEC_ISSUE"))
                .append(", TR.").append(daoContext.column("TEST_ISSUE_ID"))
                .append(" FROM ").append(daoContext.tableName(TestRun.class)).append(" TR")
                .append(" LEFT JOIN ").append(daoContext.issueTableName()).append(" JI ON JI.id = TR.")
                .append(daoContext.column(column))
                .append(" WHERE JI.id IS NULL");
        return daoContext.executeQuery(query, TestRunDAOImpl::readPairs, Collections.emptyList());
    }

    @Override
    public List<Pair<Long, Long>> findDuplicates() {
        String exec = daoContext.column("TEST_EXEC_ISSUE");
        String test = daoContext.column("TEST_ISSUE_ID");
        // Execution and test pairs shared by more than one run. The bound 1 fills the HAVING
        // placeholder. GROUP BY puts NULLs of a column in one group.
        StringBuilder query = new StringBuilder("SELECT ").append(exec).append(", ").append(test)
                .append(" FROM ").append(daoContext.tableName(TestRun.class))
                .append(" GROUP BY ").append(exec).append(", ").append(test)
                .append(" HAVING COUNT(*) > ?");
        return daoContext.executeQuery(query, TestRunDAOImpl::readPairs, Collections.emptyList(), 1);
    }

    private static List<Pair<Long, Long>> readPairs(ResultSet rs) throws SQLException {
        List<Pair<Long, Long>> pairs = new ArrayList<>();
        while (rs.next()) {
            // getLong returns 0 for SQL NULL. wasNull must be read right after each getLong to
            // tell NULL from a real 0.
            long exec = rs.getLong(1);
            Long execId = rs.wasNull() ? null : exec;
            long test = rs.getLong(2);
            pairs.add(Pair.of(execId, rs.wasNull() ? null : test));
        }
        return pairs;
    }

    /**
     * One record per run and status, holding that run's iteration count in that status. Runs
     * without iterations get no record. Records come in HashMap order.
     */
    @Override
    public List<TestRunStatusRecord> findStatusRecords(Set<Long> testRunIds) {
        List<Integer> ids = testRunIds.stream().filter(Objects::nonNull).map(Long::intValue).collect(Collectors.toList());
        Map<Pair<Integer, Integer>, Integer> counts = new HashMap<>();
        for (List<Integer> chunk : Iterables.partition(ids, IN_BATCH)) {
            for (TestRunIteration iteration : activeObjects.find(TestRunIteration.class,
                    select("ID, STATUS, TEST_RUN_ID", "TEST_RUN_ID IN (" + placeholders(chunk.size()) + ")", chunk.toArray()))) {
                counts.merge(Pair.of(iteration.getTestRunId(), iteration.getStatus()), 1, Integer::sum);
            }
        }
        return counts.entrySet().stream()
                .map(entry -> new TestRunStatusRecord(entry.getKey().getLeft(), entry.getKey().getRight(), entry.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public List<TestRunStepAttachmentBean> findStepResultAttachments(long stepResultId) {
        // A missing step result gives an empty list. The step index is 0 without a step memento;
        // the iteration is null without an iteration.
        TestStepResult result = activeObjects.get(TestStepResult.class, (int) stepResultId);
        if (result == null) {
            return Collections.emptyList();
        }
        int stepIndex = result.getTestStepMemento() == null ? 0 : result.getTestStepMemento().getIndex();
        Integer iterationId = result.getTestRunIteration() == null ? null : (int) result.getTestRunIteration().getID();
        return Arrays.stream(activeObjects.find(Attachment.class, Query.select()
                .where("ENTITY_ID = ? AND TYPE = ?", (int) stepResultId, AttachmentEntityType.TEST_STEP_RESULT.ordinal())
                .order("ID ASC")))
                .map(attachment -> new TestRunStepAttachmentBean(attachment.getID(), (int) stepResultId, stepIndex, iterationId))
                .collect(Collectors.toList());
    }

    @Override
    public DefectIdMatcher getDefectMatcher(Set<Long> defectIssueIds) {
        Map<String, Set<Long>> testIds = new HashMap<>();
        Map<String, Set<Long>> testExecutionIds = new HashMap<>();
        for (TestRunDefect defect : findIn(TestRunDefect.class, "DEFECT_ISSUE", defectIssueIds, null)) {
            TestRun run = defect.getTestRun();
            if (run == null) {
                continue;
            }
            String key = String.valueOf(defect.getDefectIssue());
            if (run.getTestIssueId() != null) {
                testIds.computeIfAbsent(key, k -> new HashSet<>()).add(run.getTestIssueId());
            }
            if (run.getTestExecIssue() != null) {
                testExecutionIds.computeIfAbsent(key, k -> new HashSet<>()).add(run.getTestExecIssue());
            }
        }
        return new DefectIdMatcher(testIds, testExecutionIds);
    }

    @Override
    public List<DefectRecordBean> findDefectRecords(long defectIssueId) {
        return toDefectRecords(activeObjects.find(TestRunDefect.class,
                Query.select().where("DEFECT_ISSUE = ?", defectIssueId).order("ID ASC")));
    }

    @Override
    public List<DefectRecordBean> findStepResultDefectRecords(int testRunId) {
        return toDefectRecords(activeObjects.find(TestRunDefect.class,
                Query.select().where("TEST_RUN_ID = ? AND TEST_STEP_RESULT_ID IS NOT NULL", testRunId).order("ID ASC")));
    }

    /**
     * Without a step result, the record gets result id 0, step index 0 and a null iteration.
     */
    private static List<DefectRecordBean> toDefectRecords(TestRunDefect[] defects) {
        return Arrays.stream(defects)
                .map(defect -> {
                    TestStepResult result = defect.getTestStepResult();
                    int stepIndex = result == null || result.getTestStepMemento() == null ? 0
                            : result.getTestStepMemento().getIndex();
                    Integer iterationId = result == null || result.getTestRunIteration() == null ? null
                            : (int) result.getTestRunIteration().getID();
                    return new DefectRecordBean(defect.getID(), defect.getDefectIssue(), defect.getAppId(),
                            result == null ? 0 : result.getID(), stepIndex, iterationId);
                })
                .collect(Collectors.toList());
    }

    // queries

    private static Query select(String columns, String where, Object... params) {
        // A null where reads every row and ignores params.
        Query query = Query.select(columns);
        return where == null ? query : query.where(where, params);
    }

    /**
     * Returns an empty list, without querying, for null or empty values. Columns "*" selects all
     * columns.
     */
    private List<TestRun> findIn(String columns, String column, Collection<?> values, String where, Object... params) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<TestRun> result = new ArrayList<>();
        for (List<?> chunk : Iterables.partition(values, IN_BATCH)) {
            String sql = column + " IN (" + placeholders(chunk.size()) + ")" + (where == null ? "" : " AND " + where);
            Object[] args = Stream.concat(chunk.stream(), Arrays.stream(params)).toArray();
            result.addAll(Arrays.asList(activeObjects.find(TestRun.class, "*".equals(columns)
                    ? Query.select().where(sql, args) : Query.select(columns).where(sql, args))));
        }
        return result;
    }

    private <T extends RawEntity<Integer>> List<T> findIn(Class<T> type, String column, Collection<?> values, String where) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> result = new ArrayList<>();
        for (List<?> chunk : Iterables.partition(values, IN_BATCH)) {
            String sql = column + " IN (" + placeholders(chunk.size()) + ")" + (where == null ? "" : " AND " + where);
            result.addAll(Arrays.asList(activeObjects.find(type, Query.select().where(sql, chunk.toArray()))));
        }
        return result;
    }

    /**
     * The ids (in batches) of the runs that the lookup finds for the run ids.
     */
    private static Set<Integer> entityIds(List<TestRun> runs, Function<List<Integer>, Stream<Integer>> lookup) {
        // The lookup is called once per chunk of at most IN_BATCH ids.
        List<Integer> ids = runs.stream().map(TestRun::getID).collect(Collectors.toList());
        Set<Integer> found = new HashSet<>();
        for (List<Integer> chunk : Iterables.partition(ids, IN_BATCH)) {
            lookup.apply(chunk).forEach(found::add);
        }
        return found;
    }

    private static List<TestRun> filter(List<TestRun> runs, Predicate<TestRun> predicate) {
        return runs.stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * Example: prepend(7, [1, 2]) gives [7, 1, 2], the order of "TYPE = ? AND ... IN (?, ?)".
     */
    private static Object[] prepend(Object first, List<?> rest) {
        return Stream.concat(Stream.of(first), rest.stream()).toArray();
    }

    /**
     * Example: placeholders(3) gives "?, ?, ?"; 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }
}
