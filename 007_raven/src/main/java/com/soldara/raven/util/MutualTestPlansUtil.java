/*
 * Answers questions about which tests, test executions, test plans, test runs and defects are
 * related through two link tables: one tying plans to tests and one tying executions to plans.
 * Most public methods get the EntityManager from ActiveObjects, throwing ActiveObjectsException
 * when there is none, and build raw SQL strings with per-database identifier quoting and Oracle's
 * alias rules. Those strings go to executeQuery, which opens a connection and hands the ResultSet
 * to a reader lambda that turns rows into issues, ids, project-based keys or TestRunAdapter
 * objects. Other paths use the Jira link manager, ActiveObjects Query objects with count or
 * stream, or a DAOContext. SQL errors are logged rather than thrown, so callers get an empty or
 * partial result.
 */
package com.soldara.raven.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.archiving.query.ArchivingQueryBuilder;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.TETestPlanLink;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestRunManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.service.RavenIssueLinkType.TESTEXECUTION_TESTPLAN;
import static com.soldara.raven.service.RavenIssueLinkType.TESTPLAN_TEST;
import static com.soldara.raven.util.ActiveObjectsUtil.isOracle;
import static java.util.Optional.ofNullable;
import static net.java.ao.Query.select;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

public class MutualTestPlansUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(MutualTestPlansUtil.class);
    /**
     * Largest number of ids put in one IN list when ids are split into batches. On Oracle, which
     * limits an IN list to 1000 expressions, larger sets are split into several IN lists joined by
     * OR.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Column names of the core issue and project tables, as lower-case and upper-case pairs. The
     * builders choose between each pair with isOracle() before passing the name to processID.
     */
    private static final String ID = "id";
    private static final String ORACLE_ID = "ID";
    private static final String PROJECT = "project";
    private static final String ORACLE_PROJECT = "PROJECT";
    private static final String ISSUENUM = "issuenum";
    private static final String ORACLE_ISSUENUM = "ISSUENUM";
    private static final String PKEY = "pkey";
    private static final String ORACLE_PKEY = "PKEY";
    /**
     * Result column labels that are written into the SELECT aliases and read back by the ResultSet
     * readers. A label changed on one side must also be changed on the other, or the
     * getLong/getInt/getString lookups fail.
     */
    private static final String TEST_RUN_ID = "TEST_RUN_ID";
    private static final String TEST_ID = "TEST_ID";
    private static final String TEST_EXEC_ID = "TEST_EXEC_ID";
    private static final String ISSUE_ID = "ISSUE_ID";
    private static final String PROJECT_KEY = "PROJECT_KEY";
    private static final String ISSUE_NUM = "ISSUE_NUM";

    /**
     * Returns the plans that both contain the test and are linked from the execution. The result
     * is the test's plan list, in that list's order, filtered by membership in the execution's
     * plan list, so it depends on Issue equality. It is empty if either key does not resolve to an
     * issue.
     */
    public static List<Issue> getAssociatedTestPlans(final String testKey,
                                                     final String testExecutionKey,
                                                     final IssueManager issueManager,
                                                     final RavenIssueLinkManager ravenIssueLinkManager)
    {
        // Fetched once before filtering because every candidate from the test side is checked
        // against this list with contains.
        final List<Issue> testExecutionTestPlans = getTestExecutionTestPlans(testExecutionKey, issueManager, ravenIssueLinkManager);
        return getTestTestPlans(testKey, issueManager, ravenIssueLinkManager)
                .stream()
                .filter(testExecutionTestPlans::contains)
                .collect(Collectors.toList());
    }

    /**
     * Plans reach a test through inward TESTPLAN_TEST links. An unknown key gives an empty list
     * instead of a null issue being passed to the link manager.
     */
    private static List<Issue> getTestTestPlans(String testKey, IssueManager issueManager, RavenIssueLinkManager ravenIssueLinkManager)
    {
        MutableIssue testIssue = issueManager.getIssueObject(testKey);
        return testIssue == null ? Collections.emptyList() : ravenIssueLinkManager.getInwardIssueLinks(testIssue, TESTPLAN_TEST);
    }

    /**
     * Plans are the outward TESTEXECUTION_TESTPLAN links of the execution issue. An unknown key
     * gives an empty list.
     */
    private static List<Issue> getTestExecutionTestPlans(String testExecutionKey, IssueManager issueManager, RavenIssueLinkManager issueLinkManager)
    {
        MutableIssue textExecutionIssue = issueManager.getIssueObject(testExecutionKey);
        return textExecutionIssue == null ? Collections.emptyList() : issueLinkManager.getOutwardIssueLinks(textExecutionIssue, TESTEXECUTION_TESTPLAN);
    }

    /**
     * Id-based variant of the lookup above. A null id, or an id that getIssueObject maps to null,
     * ends the Optional chain and gives an empty list.
     */
    public static List<Issue> getTestExecutionTestPlans(Long testExecutionId, IssueManager issueManager, RavenIssueLinkManager issueLinkManager)
    {
        return ofNullable(testExecutionId)
                .map(issueManager::getIssueObject)
                .map(issue -> issueLinkManager.getOutwardIssueLinks(issue, TESTEXECUTION_TESTPLAN))
                .orElseGet(Collections::emptyList);
    }

    /**
     * Counts the test runs that belong to a plan. A run counts when its test is in the plan and
     * its execution is linked to the same plan. The result comes from ao.count over the joined
     * query.
     */
    public static long countTestPlanTestRuns(ActiveObjects ao, long testPlanId)
    {
        EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error to load Entity Manager");
        }
        DatabaseProvider databaseProvider = entityManager.getProvider();
        final String tableAlias = "TR";
        // Archive-status condition for the TR alias, built with the "AND" connective and
        // concatenated straight after the bound plan parameter in the WHERE text.
        String where = ArchivingQueryBuilder.withDefaultFilter(tableAlias, true).buildCondition("AND");

        // TR is joined to the plan-test links by test id and to the execution-plan links by
        // execution id. The WHERE clause requires both links to name the same plan, and that plan
        // to be the bound testPlanId. processID applies the provider's identifier quoting to the
        // link columns.
        Query query = select(String.join(",", ORACLE_ID, "TEST_EXEC_ISSUE", "TEST_ISSUE_ID"))
                .alias(TestRun.class, tableAlias)
                .alias(TESTPLAN_TEST.getEntityClass(), "TPT_LINK")
                .alias(TESTEXECUTION_TESTPLAN.getEntityClass(), "TETP_LINK")
                .join(TESTPLAN_TEST.getEntityClass(), tableAlias + ".TEST_ISSUE_ID = TPT_LINK.TARGET_ISSUE")
                .join(TESTEXECUTION_TESTPLAN.getEntityClass(), tableAlias + ".TEST_EXEC_ISSUE = TETP_LINK.SOURCE_ISSUE")
                .where("TPT_LINK." + databaseProvider.processID("SOURCE_ISSUE") + " = " +
                        "TETP_LINK." + databaseProvider.processID("TARGET_ISSUE") + " AND " +
                        "TPT_LINK." + databaseProvider.processID("SOURCE_ISSUE") + " = ?" +
                        where, testPlanId);

        return ao.count(TestRun.class, query);
    }

    /**
     * Collects the distinct defect issue ids recorded on runs of the given plan. It uses the same
     * plan and archive joins as countTestPlanTestRuns, with the defect table TRD joined to TR by
     * run id.
     */
    public static Collection<Long> getTestPlanTestRunDefectIssueIds(ActiveObjects ao, long testPlanId)
    {
        EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error to load Entity Manager");
        }
        DatabaseProvider databaseProvider = entityManager.getProvider();
        final String tableAlias = "TR";
        String where = ArchivingQueryBuilder.withDefaultFilter(tableAlias, true).buildCondition("AND");

        Query query = select(String.join(",", ORACLE_ID, "DEFECT_ISSUE"))
                .alias(TestRunDefect.class, "TRD")
                .alias(TestRun.class, tableAlias)
                .alias(TESTPLAN_TEST.getEntityClass(), "TPT_LINK")
                .alias(TESTEXECUTION_TESTPLAN.getEntityClass(), "TETP_LINK")
                .join(TestRun.class, tableAlias + ".ID = TRD.TEST_RUN_ID")
                .join(TESTPLAN_TEST.getEntityClass(), tableAlias + ".TEST_ISSUE_ID = TPT_LINK.TARGET_ISSUE")
                .join(TESTEXECUTION_TESTPLAN.getEntityClass(), tableAlias + ".TEST_EXEC_ISSUE = TETP_LINK.SOURCE_ISSUE")
                .where("TPT_LINK." + databaseProvider.processID("SOURCE_ISSUE") + " = " +
                        "TETP_LINK." + databaseProvider.processID("TARGET_ISSUE") + " AND " +
                        "TPT_LINK." + databaseProvider.processID("SOURCE_ISSUE") + " = ?" +
                        where, testPlanId);

        // Used as a concurrent set: each defect id is both key and value, so repeated defects
        // across runs collapse to one entry, and values() returns the distinct ids in no fixed
        // order.
        final ConcurrentMap<Long, Long> issueIds = new ConcurrentHashMap<>();
        ao.stream(TestRunDefect.class, query, collectTestRunDefectIssueIds(issueIds));
        return issueIds.values();
    }

    /**
     * Per-entity callback for ao.stream. It only records the defect issue id of each streamed row
     * into the shared map.
     */
    private static EntityStreamCallback<TestRunDefect, Integer> collectTestRunDefectIssueIds(ConcurrentMap<Long, Long> issueIds)
    {
        return o -> {
            Long defectIssue = o.getDefectIssue();
            issueIds.put(defectIssue, defectIssue);
        };
    }

    /**
     * Convenience overload that applies no archive filtering.
     */
    public static List<TestRunAdapter> getTestRuns(final ActiveObjects ao, final IssueManager issueManager, final TestRunManager testRunManager,
                                                   final Set<Issue> tests, final long testPlanId)
    {
        return getTestRuns(ao, issueManager, testRunManager, tests, testPlanId, ArchiveFilterMode.NO_FILTER);
    }

    /**
     * Single-test variant. The test Issue passed in is reused for every adapter instead of being
     * looked up again from the TEST_ID column.
     */
    public static List<TestRunAdapter> getTestRuns(final ActiveObjects ao, final IssueManager issueManager, final TestRunManager testRunManager,
                                                   final Issue test, final long testPlanId, ArchiveFilterMode archiveFilterMode)
    {
        EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error to load Entity Manager");
        }

        // The alias "TR" must match the alias prepareTestRunQuery gives the test run table, or the
        // archive condition refers to an unknown table.
        ArchivingQueryBuilder archiveStatusFilter = ArchivingQueryBuilder.withFilter(archiveFilterMode, "TR", true);

        return getTestRuns(entityManager, issueManager, testRunManager, test,
                prepareTestRunQuery(entityManager, Sets.newHashSet(test), testPlanId, archiveStatusFilter));
    }

    /**
     * Reads TEST_RUN_ID and TEST_EXEC_ID from each row and builds an adapter from the run looked
     * up by id, the given test and the execution issue. Rows read before an SQLException stay in
     * the returned list.
     */
    private static List<TestRunAdapter> getTestRuns(EntityManager entityManager, final IssueManager issueManager, final TestRunManager testRunManager,
                                                    final Issue test, final String sql)
    {
        final List<TestRunAdapter> testRunAdapters = new ArrayList<>();
        executeQuery(entityManager, sql, rs -> {
            try
            {
                while (rs.next())
                {
                    final int testRunId = rs.getInt(TEST_RUN_ID);
                    final Long testExecId = rs.getLong(TEST_EXEC_ID);
                    testRunAdapters.add(new TestRunAdapter(testRunManager.getTestRunById(testRunId), test,
                            issueManager.getIssueObject(testExecId)));
                }
            } catch (SQLException e)
            {
                LOG.error("Error parsing SQL query", e);
            }
        });
        return testRunAdapters;
    }

    /**
     * Returns a TestRunAdapter for each distinct run of the given tests inside executions linked
     * to the plan, filtered by the chosen archive mode.
     */
    public static List<TestRunAdapter> getTestRuns(final ActiveObjects ao, final IssueManager issueManager, final TestRunManager testRunManager,
                                                   final Set<Issue> tests, final long testPlanId, ArchiveFilterMode archiveFilterMode)
    {
        // A null or empty set returns before any entity manager lookup or SQL building takes
        // place.
        if (CollectionUtils.isEmpty(tests))
        {
            return Collections.emptyList();
        }

        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error to load Entity Manager");
        }

        ArchivingQueryBuilder archiveStatusFilter = ArchivingQueryBuilder.withFilter(archiveFilterMode, "TR", true);

        return getTestRuns(entityManager, issueManager, testRunManager,
                prepareTestRunQuery(entityManager, tests, testPlanId, archiveStatusFilter));
    }

    /**
     * Returns the distinct tests of the plan that have a run in the given execution, resolved to
     * issues.
     */
    public static List<Issue> getTestsFromTestPlanAndTestExec(final ActiveObjects ao, final IssueManager issueManager,
                                                              final long testExecId, final long testPlanId)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }

        final String sql = prepareTestsFromTestPlanAndTestExecs(entityManager, testPlanId, testExecId);
        return getIssues(entityManager, issueManager, sql);
    }

    /**
     * The null entity-manager check happens inside getSQL, before any SQL is built.
     */
    public static List<Issue> getTestExecutions(final ActiveObjects ao, final IssueManager issueManager, final Set<Issue> tests, final long testPlanId)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        // Builds SQL listing the distinct executions that are linked to the plan and hold a run
        // for any of the tests.
        final String sql = getSQL(tests, testPlanId, entityManager);
        return getIssues(entityManager, issueManager, sql);
    }

    /**
     * Same query as getTestExecutions, but it returns the raw execution ids without resolving
     * issues.
     */
    public static List<Long> getTestExecutionsIds(final ActiveObjects ao, final Set<Issue> tests, final long testPlanId)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        final String sql = getSQL(tests, testPlanId, entityManager);
        return getIssuesIds(entityManager, sql);
    }

    /**
     * Shared by getTestExecutions and getTestExecutionsIds. It throws when ActiveObjects gave no
     * entity manager and otherwise delegates to prepareTestExecutionQuery.
     */
    @NotNull
    private static String getSQL(Set<Issue> tests, long testPlanId, EntityManager entityManager)
    {
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        return prepareTestExecutionQuery(entityManager, tests, testPlanId);
    }

    /**
     * Returns the distinct tests that have runs in any of the given executions. The execution
     * issues are reduced to their ids first.
     */
    public static List<Issue> getTests(final ActiveObjects ao, final IssueManager issueManager, final Set<Issue> testExecutions)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        final String sql = prepareTestQuery(entityManager, testExecutions);
        return getIssues(entityManager, issueManager, sql);
    }

    /**
     * Id-only counterpart of getTests: both its input and its output are issue ids.
     */
    public static List<Long> getTestsWithIds(final ActiveObjects ao, final Set<Long> testExecutionsIds)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        final String sql = prepareTestQueryWithIds(entityManager, testExecutionsIds);
        return getIssuesIds(entityManager, sql);
    }

    /**
     * Returns the tests of the mutual plan that have runs, limited to runs in the given executions
     * when that set is non-empty.
     */
    public static List<Issue> getTests(final ActiveObjects ao, final IssueManager issueManager, final Set<Long> testExecutions, final Long mutualTestPlanId)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        final String sql = prepareTestQuery(entityManager, testExecutions, mutualTestPlanId);
        return getIssues(entityManager, issueManager, sql);
    }

    /**
     * Returns keys of the form project key, hyphen, issue number for every plan that links the
     * given test.
     */
    public static List<String> getTestPlans(final ActiveObjects ao, final Issue mutualTest)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        final String sql = prepareTestPlanQuery(entityManager, mutualTest);
        return getKeys(entityManager, sql);
    }

    /**
     * The id of the issue passed as testPlan is compared with the execution side of the
     * execution-plan link (its SOURCE_ISSUE). With no plan restriction passed, every plan linking
     * the test and linked from that issue is returned.
     */
    public static List<Issue> getAssociatedTestPlans(final ActiveObjects ao, final IssueManager issueManager, final Issue test, final Issue testPlan)
    {
        final EntityManager entityManager = ActiveObjectsUtil.getEntityManager(ao);
        if (entityManager == null)
        {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        final String sql = prepareTestPlanQuery(entityManager, test, testPlan, null);
        return getIssues(entityManager, issueManager, sql);
    }

    /**
     * Builds one inner-join fragment. For example ("T", "X", "ID", "Y", "C") gives " JOIN T AS X
     * ON X.ID= Y.C", or " JOIN T  X ON X.ID= Y.C" on Oracle.
     */
    private static String addJoinWithEqualsClause(final String tableToJoin,
                                                  final String tableToJoinAlias,
                                                  final String tableToJoinColumn,
                                                  final String tableToCompareAlias,
                                                  final String tableToCompareColumn)
    {
        // Oracle does not accept AS before a table alias, so the keyword is left out there. Each
        // SQL builder below repeats this choice for its FROM table.
        String as = "AS";
        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }
        return " JOIN " + tableToJoin + " " + as + " " + tableToJoinAlias +
                " ON " + tableToJoinAlias + "." + tableToJoinColumn + "= " + tableToCompareAlias + "." + tableToCompareColumn;
    }

    /**
     * Maps each test id to the ids of plans whose linked executions hold runs of that test. Only
     * plan ids kept by issueDAO.filterAllowedIssueIds remain, and tests left with no plans are
     * dropped.
     */
    public static Map<Long, Set<Long>> getExecutedTestPlansForTests(IssueDAO issueDAO, Set<Long> testIds)
    {
        // A null or empty input returns an empty map without running a query, so the IN condition
        // is never built from an empty set.
        if (CollectionUtils.isEmpty(testIds))
        {
            return Collections.emptyMap();
        }
        // The DAOContext supplies the alias separator, the quoted column names and the table
        // names, so the query text adapts to the database in use.
        DAOContext daoContext = issueDAO.getDaoContext();
        String space = daoContext.getAliasSeparator();
        String targetIssue = daoContext.processColumn("TARGET_ISSUE");
        String testIssueId = daoContext.processColumn("TEST_ISSUE_ID");
        String testRunTableName = daoContext.getTableName(TestRun.class);
        String testExecTestPlanTableName = daoContext.getTableName(TETestPlanLink.class);
        String testExecIssue = daoContext.processColumn("TEST_EXEC_ISSUE");
        String sourceIssue = daoContext.processColumn("SOURCE_ISSUE");

        // Archive condition bound to the lower-case alias "tr" used in this query. The builder is
        // given the connective "and" and its text is appended after the IN condition.
        String testPlansFilter = ArchivingQueryBuilder.withDefaultFilter("tr", true).buildCondition("and");

        // Produces roughly: select tetp.TARGET_ISSUE TEST_PLAN_ID, tr.TEST_ISSUE_ID TEST_ID from
        // <runs> tr join <exec-plan links> tetp on tr.TEST_EXEC_ISSUE = tetp.SOURCE_ISSUE where
        // tr.TEST_ISSUE_ID in (...) plus the archive condition.
        StringBuilder query = new StringBuilder()
                .append("select tetp.").append(targetIssue).append(space).append("TEST_PLAN_ID,tr.")
                .append(testIssueId).append(space).append("TEST_ID from ").append(testRunTableName).append(space)
                .append("tr join ").append(testExecTestPlanTableName).append(space).append("tetp on tr.")
                .append(testExecIssue).append(" = tetp.").append(sourceIssue).append(" where ")
                .append((daoContext.buildInCondition("tr." + testIssueId, testIds))).append(testPlansFilter);

        // If the query cannot run, the DAOContext is given an empty map as the fallback, so the
        // steps below work on an empty map and return empty.
        Map<Long, Set<Long>> testPlansForTests = daoContext.executeQuery(query, MutualTestPlansUtil::executeTestPlanMapQuery,
                Collections.emptyMap());

        // All plan ids from every test are pooled into one set, so the allowed-id check runs once
        // instead of once per test.
        Set<Long> allowedTestPlanIds = issueDAO.filterAllowedIssueIds(testPlansForTests.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));

        // Example: the raw map {10:{100,101}, 11:{102}} with allowed ids {100} gives {10:{100}},
        // because test 11's set becomes empty and is removed. The merge function never fires,
        // since keys come from a map and are already unique.
        return testPlansForTests.entrySet().stream()
                .map(p -> Pair.of(p.getKey(), filtered(p.getValue(), allowedTestPlanIds)))
                .filter(p -> isNotEmpty(p.getValue()))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue, (a, b) -> a));
    }

    /**
     * Keeps only the ids also present in allowedIds, returning a new set and leaving the input
     * unchanged.
     */
    private static Set<Long> filtered(Set<Long> ids, Set<Long> allowedIds)
    {
        return ids.stream().filter(allowedIds::contains).collect(Collectors.toSet());
    }

    /**
     * Groups rows into test id -> set of plan ids. On an SQLException any partly built map is
     * discarded and an empty map is returned.
     */
    private static Map<Long, Set<Long>> executeTestPlanMapQuery(ResultSet rs)
    {
        try {
            Map<Long, Set<Long>> result = new HashMap<>();
            while (rs.next()) {
                Long testId = rs.getLong(TEST_ID);
                Long testPlanId = rs.getLong("TEST_PLAN_ID");
                // A test seen before gets the plan added to its existing set. The set removes
                // duplicate rows from several runs in the same execution.
                if (result.containsKey(testId)) {
                    result.get(testId).add(testPlanId);
                    continue;
                }
                Set<Long> testPlanIds = new HashSet<>();
                testPlanIds.add(testPlanId);
                result.put(testId, testPlanIds);
            }
            return result;
        } catch (SQLException ex) {
            LOG.error("Error executing SQL query", ex);
        }
        return Collections.emptyMap();
    }

    /**
     * Builds SQL for the distinct executions that are linked to testPlanId and hold a run of one
     * of the tests. The tests must also be linked to some plan through the plan-test links.
     */
    private static String prepareTestExecutionQuery(final EntityManager entityManager, final Set<Issue> tests, final long testPlanId)
    {
        DatabaseProvider provider = entityManager.getProvider();
        String testPlanTestLinkTableName = provider.withSchema(entityManager.getTableNameConverter().getName(TestPlanTestLink.class));
        String testExecutionTestPlanTableName = provider.withSchema(entityManager.getTableNameConverter().getName(TETestPlanLink.class));
        String testRunTableName = provider.withSchema(entityManager.getTableNameConverter().getName(TestRun.class));
        // Core Jira tables are named in upper case on Oracle and lower case elsewhere. withSchema
        // adds the configured schema prefix.
        String jiraissueTableName = provider.withSchema(isOracle() ? "JIRAISSUE" : "jiraissue");
        String projectTableName = provider.withSchema(isOracle() ? "PROJECT" : "project");

        String as = "AS";
        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }
        StringBuilder sql = new StringBuilder();
        // Only the execution id is selected, labelled ISSUE_ID, because the readers look that
        // label up.
        sql.append("SELECT DISTINCT TEST_EXEC_TEST_PLAN.").append(provider.processID("SOURCE_ISSUE")).append(" AS ").append(provider.processID("ISSUE_ID"));
        sql.append(" FROM ").append(testPlanTestLinkTableName).append(" ").append(as).append(" TEST_PLAN_TEST");

        sql.append(addJoinWithEqualsClause(testExecutionTestPlanTableName, "TEST_EXEC_TEST_PLAN", provider.processID("TARGET_ISSUE"),
                "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        // Each execution is joined to its test runs. The test-id filter that follows starts with
        // AND, so it is added to this ON clause rather than to WHERE.
        sql.append(addJoinWithEqualsClause(testRunTableName, "TR", provider.processID("TEST_EXEC_ISSUE"),
                "TEST_EXEC_TEST_PLAN", provider.processID("SOURCE_ISSUE")));

        // Only Oracle with more than BATCH_SIZE tests uses the batched OR form. Every other case
        // builds a single IN list.
        if (isOracle() && tests.size() > BATCH_SIZE) {
            sql.append(getTestRunINStatementOracle(provider, tests));
        } else {
            sql.append(" AND TR.").append(provider.processID("TEST_ISSUE_ID")).append(" IN (")
                    .append(tests.stream().map(t -> t.getId() + "").collect(Collectors.joining(","))).append(")");
        }
        //join jiraissue on SOURCE_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_1",
                provider.processID(isOracle() ? ORACLE_ID : ID), "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        //join projects on jiraissue
        sql.append(addJoinWithEqualsClause(projectTableName, "P_1",
                provider.processID(isOracle() ? ORACLE_ID : ID), "JI_1", provider.processID(isOracle() ? ORACLE_PROJECT : PROJECT)));

        //join jiraissue on TARGET_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_2",
                provider.processID(isOracle() ? ORACLE_ID : ID), "TEST_PLAN_TEST", provider.processID("TARGET_ISSUE")));

        // The issue and project inner joins keep only links whose issues and their projects have
        // rows in the core tables.
        sql.append(addJoinWithEqualsClause(projectTableName, "P_2",
                provider.processID(isOracle() ? ORACLE_ID : ID), "JI_2", provider.processID(isOracle() ? ORACLE_PROJECT : PROJECT)));

        //join jiraissue on SOURCE_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_3",
                provider.processID(isOracle() ? ORACLE_ID : ID), "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        sql.append(addJoinWithEqualsClause(projectTableName, "P_3",
                provider.processID(isOracle() ? ORACLE_ID : ID), "JI_3", provider.processID(isOracle() ? ORACLE_PROJECT : PROJECT)));
        // Same batching rule as above. Here the fragment opens the WHERE clause and filters the
        // plan-test link's test side.
        if (isOracle() && tests.size() > BATCH_SIZE) {
            sql.append(getTestPlanINStatementOracle(provider, tests));
        } else {
            sql.append(" WHERE TEST_PLAN_TEST.").append(provider.processID("TARGET_ISSUE")).append(" IN (")
                    .append(tests.stream().map(t -> t.getId() + "").collect(Collectors.joining(","))).append(")");
        }
        // Restricts the execution-plan link to the requested plan. It is appended after both WHERE
        // branches, so it always follows a WHERE.
        sql.append(" AND TEST_EXEC_TEST_PLAN.").append(provider.processID("TARGET_ISSUE")).append("=").append(testPlanId);

        LOG.debug("        ^^^^^^^^^^^ SQL query: {}", sql.toString());
        return sql.toString();
    }

    /**
     * Produces " AND (TR.TEST_ISSUE_ID IN (...) OR TR.TEST_ISSUE_ID IN (...))". For example, 2500
     * tests become batches of 1000, 1000 and 500 ids, giving three IN lists.
     */
    private static String getTestRunINStatementOracle(DatabaseProvider provider, Set<Issue> tests) {
        StringBuilder result = new StringBuilder();

        // The set is copied into a list because Lists.partition needs a List, and batches follow
        // the set's iteration order.
        List<List<Issue>> partition = Lists.partition(new ArrayList<>(tests), BATCH_SIZE);
        boolean first = true;
        result.append(" AND (");
        for (List<Issue> issueIds : partition) {
            // The first batch gets no connective and each later batch is prefixed with OR. The
            // outer parentheses keep the ORs from binding with the join's equality condition.
            String condition = first ? "" : " OR ";
            first = false;
            result.append(condition).append("TR.").append(provider.processID("TEST_ISSUE_ID"))
                    .append(" IN (").append(issueIds.stream()
                    .map(t -> t.getId() + "")
                    .collect(Collectors.joining(",")))
                    .append(")");
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Same batching as getTestRunINStatementOracle, but it opens the WHERE clause and tests
     * TEST_PLAN_TEST.TARGET_ISSUE.
     */
    private static String getTestPlanINStatementOracle(DatabaseProvider provider, Set<Issue> tests) {
        StringBuilder result = new StringBuilder();
        List<List<Issue>> partition = Lists.partition(new ArrayList<>(tests), BATCH_SIZE);
        boolean first = true;
        result.append(" WHERE (");
        for (List<Issue> issueIds : partition) {
            String condition = first ? "" : " OR ";
            result.append(condition).append("TEST_PLAN_TEST.").append(provider.processID("TARGET_ISSUE"))
                    .append(" IN (").append(issueIds.stream()
                    .map(t -> t.getId() + "")
                    .collect(Collectors.joining(",")))
                    .append(")");
            first = false;
        }

        result.append(")");
        return result.toString();
    }

    /**
     * Selects the distinct test ids of the mutual plan that have at least one test run. A test
     * with no run is excluded by the inner join to TR.
     */
    private static String prepareTestQuery(final EntityManager entityManager, final Set<Long> testExecutions, final Long mutualTestPlanId)
    {
        DatabaseProvider provider = entityManager.getProvider();
        String tr = provider.withSchema(entityManager.getTableNameConverter().getName(TestRun.class));
        String tpt = provider.withSchema(entityManager.getTableNameConverter().getName(TestPlanTestLink.class));
        String as = "AS";
        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT TEST_PLAN_TEST.").append(provider.processID("TARGET_ISSUE")).append(" AS ISSUE_ID");
        sql.append(" FROM ").append(tpt).append(" ").append(as).append(" TEST_PLAN_TEST ");

        sql.append(addJoinWithEqualsClause(tr, "TR", provider.processID("TEST_ISSUE_ID"),
                "TEST_PLAN_TEST", provider.processID("TARGET_ISSUE")));

        // The plan id is concatenated into the text instead of being bound as a parameter.
        sql.append(" WHERE TEST_PLAN_TEST.").append(provider.processID("SOURCE_ISSUE")).append(" =").append(mutualTestPlanId);

        // A null or empty execution set adds no filter, so tests with runs in any execution are
        // returned.
        if (CollectionUtils.isNotEmpty(testExecutions))
        {
            // The parentheses keep the OR-joined batches from combining with the plan condition
            // above.
            sql.append(" AND (");
            sql.append(addTestExecutionCondition(provider, testExecutions));
            sql.append(")");
        }

        LOG.debug("        ^^^^^^^^^^^ SQL query: {}", sql.toString());
        return sql.toString();
    }

    /**
     * Splits ids into batches of 1000 and turns each batch into its own IN condition, joined by
     * OR. For example, 1500 ids give "TR.TEST_EXEC_ISSUE in (1000 ids) OR TR.TEST_EXEC_ISSUE in
     * (500 ids)".
     */
    private static String addTestExecutionCondition(DatabaseProvider provider, Set<Long> testExecutions) {
        return Lists.partition(new ArrayList<>(testExecutions), BATCH_SIZE).stream().map(MutualTestPlansUtil::convertToString).map(el -> getInCondition(provider, el)).collect(Collectors.joining(" OR "));
    }

    @NotNull
    private static String getInCondition(DatabaseProvider provider, String el) {
        return "TR." + provider.processID("TEST_EXEC_ISSUE") + " in (" + el + ")";
    }

    /**
     * Example: [3, 7, 9] becomes "3,7,9".
     */
    private static String convertToString(List<Long> list) {
        return list.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static String prepareTestQuery(final EntityManager entityManager, final Set<Issue> testExecutions)
    {
        return prepareTestQueryWithIds(entityManager, testExecutions.stream().map(Issue::getId).collect(Collectors.toSet()));
    }

    /**
     * Selects the distinct tests that have runs in the given executions, using the base SELECT
     * plus one IN list that is not split into batches.
     */
    private static String prepareTestQueryWithIds(final EntityManager entityManager, final Set<Long> testExecutions)
    {
        final DatabaseProvider provider = entityManager.getProvider();
        final StringBuilder sql = prepareTestQueryBase(entityManager, provider);

        sql.append(" WHERE TR.").append(provider.processID("TEST_EXEC_ISSUE"))
                .append(" IN (").append(testExecutions.stream().map(t -> t + "")
                .collect(Collectors.joining(","))).append(")");

        LOG.debug("        ^^^^^^^^^^^ SQL query: {}", sql.toString());
        return sql.toString();
    }

    /**
     * Returns the builder so callers can append their own WHERE clause. The result is "SELECT
     * DISTINCT TR.TEST_ISSUE_ID AS ISSUE_ID FROM <runs> TR".
     */
    @NotNull
    private static StringBuilder prepareTestQueryBase(EntityManager entityManager, DatabaseProvider provider)
    {
        String tr = provider.withSchema(entityManager.getTableNameConverter().getName(TestRun.class));
        String as = "AS";
        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT TR.").append(provider.processID("TEST_ISSUE_ID")).append(" AS ").append(provider.processID("ISSUE_ID"));
        sql.append(" FROM ").append(tr).append(" ").append(as).append(" TR");
        return sql;
    }

    /**
     * Selects plans that contain the test and are linked from the execution. A non-null
     * updatedTestPlanId narrows the result to that one plan.
     */
    private static String prepareTestPlanQuery(final EntityManager entityManager, final Issue test, final Issue testExecution, @Nullable final Long updatedTestPlanId)
    {
        DatabaseProvider provider = entityManager.getProvider();
        String tpt = provider.withSchema(entityManager.getTableNameConverter().getName(TestPlanTestLink.class));
        String tetp = provider.withSchema(entityManager.getTableNameConverter().getName(TETestPlanLink.class));
        String jiraissueTableName = provider.withSchema(isOracle() ? "JIRAISSUE" : "jiraissue");
        String projectTableName = provider.withSchema(isOracle() ? "PROJECT" : "project");

        String as = "AS";
        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }
        StringBuilder sql = new StringBuilder();

        // There is no DISTINCT here, so one row is returned per matching link combination.
        sql.append("SELECT TEST_PLAN_TEST.").append(provider.processID("SOURCE_ISSUE")).append(" AS ").append(provider.processID("ISSUE_ID"));
        sql.append(" FROM ").append(tpt).append(" ").append(as).append(" TEST_PLAN_TEST");

        sql.append(addJoinWithEqualsClause(tetp, "TEST_EXEC_TEST_PLAN", provider.processID("TARGET_ISSUE"),
                "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        //join jiraissue on SOURCE_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_1",
                provider.processID(isOracle() ? "ID" : "id"), "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        //join projects on jiraissue
        sql.append(addJoinWithEqualsClause(projectTableName, "P_1",
                provider.processID(isOracle() ? "ID" : "id"), "JI_1", provider.processID(isOracle() ? "PROJECT" : "project")));

        //join jiraissue on TARGET_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_2",
                provider.processID(isOracle() ? "ID" : "id"), "TEST_PLAN_TEST", provider.processID("TARGET_ISSUE")));

        sql.append(addJoinWithEqualsClause(projectTableName, "P_2",
                provider.processID(isOracle() ? "ID" : "id"), "JI_2", provider.processID(isOracle() ? "PROJECT" : "project")));

        //join jiraissue on SOURCE_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_3",
                provider.processID(isOracle() ? "ID" : "id"), "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        sql.append(addJoinWithEqualsClause(projectTableName, "P_3",
                provider.processID(isOracle() ? "ID" : "id"), "JI_3", provider.processID(isOracle() ? "PROJECT" : "project")));

        // The ids are concatenated into the text. test and testExecution must be non-null, because
        // getId is called on both.
        sql.append(" WHERE TEST_PLAN_TEST.").append(provider.processID("TARGET_ISSUE")).append("=").append(test.getId());

        sql.append(" AND TEST_EXEC_TEST_PLAN.").append(provider.processID("SOURCE_ISSUE")).append("=").append(testExecution.getId());
        // When the value is null the plan-side condition is left out entirely, not compared with
        // NULL.
        if (updatedTestPlanId != null)
        {
            sql.append(" AND TEST_EXEC_TEST_PLAN.").append(provider.processID("TARGET_ISSUE")).append("=").append(updatedTestPlanId);
        }

        LOG.debug("        ^^^^^^^^^^^ SQL query: {}", sql.toString());
        return sql.toString();
    }

    /**
     * Selects distinct run id, execution id and test id for runs of the given tests inside
     * executions linked to testPlanId. The archive filter supplied by the caller is appended at
     * the end.
     */
    private static String prepareTestRunQuery(final EntityManager entityManager, final Set<Issue> tests, final long testPlanId,
                                              ArchivingQueryBuilder archivingQueryBuilder)
    {
        DatabaseProvider provider = entityManager.getProvider();
        String tpt = provider.withSchema(entityManager.getTableNameConverter().getName(TestPlanTestLink.class));
        String tetp = provider.withSchema(entityManager.getTableNameConverter().getName(TETestPlanLink.class));
        String tr = provider.withSchema(entityManager.getTableNameConverter().getName(TestRun.class));
        String jiraissueTableName = provider.withSchema(isOracle() ? "JIRAISSUE" : "jiraissue");
        String projectTableName = provider.withSchema(isOracle() ? "PROJECT" : "project");

        String as = "AS";
        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }
        StringBuilder sql = new StringBuilder();
        // The column labels match the TEST_RUN_ID, TEST_EXEC_ID and TEST_ID constants that the
        // getTestRuns readers use.
        sql.append("SELECT DISTINCT TR.").append(provider.processID("ID")).append(" AS ").append(provider.processID(TEST_RUN_ID));
        sql.append(", TR.").append(provider.processID("TEST_EXEC_ISSUE")).append(" AS ").append(provider.processID(TEST_EXEC_ID));
        sql.append(", TR.").append(provider.processID("TEST_ISSUE_ID")).append(" AS ").append(provider.processID(TEST_ID));
        sql.append(" FROM ").append(tpt).append(" ").append(as).append(" TEST_PLAN_TEST");

        sql.append(addJoinWithEqualsClause(tetp, "TEST_EXEC_TEST_PLAN", provider.processID("TARGET_ISSUE"),
                "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));
        //join jiraissue on SOURCE_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_1",
                provider.processID(isOracle() ? ORACLE_ID : ID), "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        //join projects on jiraissue
        sql.append(addJoinWithEqualsClause(projectTableName, "P_1",
                provider.processID(isOracle() ? ORACLE_ID : ID), "JI_1", provider.processID(isOracle() ? ORACLE_PROJECT : PROJECT)));

        //join jiraissue on TARGET_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_2",
                provider.processID(isOracle() ? ORACLE_ID : ID), "TEST_PLAN_TEST", provider.processID("TARGET_ISSUE")));

        sql.append(addJoinWithEqualsClause(projectTableName, "P_2",
                provider.processID(isOracle() ? ORACLE_ID : ID), "JI_2", provider.processID(isOracle() ? ORACLE_PROJECT : PROJECT)));

        //join jiraissue on SOURCE_ISSUE
        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI_3",
                provider.processID(isOracle() ? ORACLE_ID : ID), "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        sql.append(addJoinWithEqualsClause(projectTableName, "P_3",
                provider.processID(isOracle() ? ORACLE_ID : ID), "JI_3", provider.processID(isOracle() ? ORACLE_PROJECT : PROJECT)));

        //join test run
        sql.append(" JOIN ").append(tr).append(" ").append(as).append(" TR ON TR.").append(provider.processID("TEST_ISSUE_ID")).append(" IN (")
                .append(tests.stream().map(t -> t.getId() + "").collect(Collectors.joining(","))).append(")")
                .append(" AND TR.").append(provider.processID("TEST_EXEC_ISSUE")).append(" = ").append(" TEST_EXEC_TEST_PLAN.").append(provider.processID("SOURCE_ISSUE"));

        // TR is joined by execution and by membership in the test list, not to the specific link
        // row's test. For tests {A,B} both in the plan and one run of A, the A and B link rows
        // both join that run, and DISTINCT leaves one row.
        sql.append(" WHERE TEST_PLAN_TEST.").append(provider.processID("TARGET_ISSUE")).append(" IN (")
                .append(tests.stream().map(t -> t.getId() + "").collect(Collectors.joining(","))).append(")");
        sql.append(" AND TEST_EXEC_TEST_PLAN.").append(provider.processID("TARGET_ISSUE")).append("=").append(testPlanId)
                .append(archivingQueryBuilder.buildCondition("AND"));

        return sql.toString();
    }

    /**
     * Selects the distinct tests of testPlanId that have a run in execution testExecId.
     */
    private static String prepareTestsFromTestPlanAndTestExecs(final EntityManager entityManager, long testPlanId, long testExecId)
    {
        DatabaseProvider provider = entityManager.getProvider();
        String tr = provider.withSchema(entityManager.getTableNameConverter().getName(TestRun.class));
        String tpt = provider.withSchema(entityManager.getTableNameConverter().getName(TestPlanTestLink.class));
        String as = "AS";

        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT DISTINCT TEST_PLAN_TEST.").append(provider.processID("TARGET_ISSUE")).append(" AS ISSUE_ID");
        stringBuilder.append(" FROM ").append(tpt).append(" ").append(as).append(" TEST_PLAN_TEST ");

        stringBuilder.append(addJoinWithEqualsClause(tr, "TR", provider.processID("TEST_ISSUE_ID"),
                "TEST_PLAN_TEST", provider.processID("TARGET_ISSUE")));

        // Appended right after the join, so this restriction to the given execution becomes part
        // of its ON clause.
        stringBuilder.append(" AND TR.").append(provider.processID("TEST_EXEC_ISSUE")).append(" = ").append(testExecId);

        // Both ids are concatenated into the text. This WHERE clause again restricts TR to
        // testExecId.
        stringBuilder.append(" WHERE TEST_PLAN_TEST.").append(provider.processID("SOURCE_ISSUE")).append(" = ").append(testPlanId).append(" AND ").
                append(" TR.").append(provider.processID("TEST_EXEC_ISSUE")).append(" = ").append(testExecId);

        return stringBuilder.toString();
    }

    /**
     * Resolves each plan that links the test to its project key and issue number. getKeys then
     * joins these into a key string.
     */
    private static String prepareTestPlanQuery(final EntityManager entityManager, final Issue mutualTest)
    {
        final DatabaseProvider provider = entityManager.getProvider();
        final String tpt = provider.withSchema(entityManager.getTableNameConverter().getName(TestPlanTestLink.class));
        final String jiraissueTableName = provider.withSchema(isOracle() ? "JIRAISSUE" : "jiraissue");
        final String projectTableName = provider.withSchema(isOracle() ? "PROJECT" : "project");

        String as = "AS";
        if (ActiveObjectsUtil.isOracle())
        {
            as = "";
        }
        final StringBuilder sql = new StringBuilder();

        // The project key and issue number are selected under the labels PROJECT_KEY and
        // ISSUE_NUM, which getKeys reads.
        sql.append("SELECT DISTINCT P.").append(provider.processID(isOracle() ? ORACLE_PKEY : PKEY)).append(" AS ").append(provider.processID(PROJECT_KEY));
        sql.append(", JI.").append(provider.processID(isOracle() ? ORACLE_ISSUENUM : ISSUENUM)).append(" AS ").append(provider.processID(ISSUE_NUM));
        sql.append(" FROM ").append(tpt).append(" ").append(as).append(" TEST_PLAN_TEST");

        sql.append(addJoinWithEqualsClause(jiraissueTableName, "JI",
                provider.processID(isOracle() ? ORACLE_ID : ID), "TEST_PLAN_TEST", provider.processID("SOURCE_ISSUE")));

        sql.append(addJoinWithEqualsClause(projectTableName, "P",
                provider.processID(isOracle() ? ORACLE_ID : ID), "JI", provider.processID(isOracle() ? ORACLE_PROJECT : PROJECT)));

        // There is no WHERE clause. The test filter is appended to the project join's ON clause,
        // which for inner joins has the same effect.
        sql.append(" AND TEST_PLAN_TEST.").append(provider.processID("TARGET_ISSUE")).append(" = ").append(mutualTest.getId());
        LOG.debug("        ^^^^^^^^^^^ SQL query: {}", sql.toString());
        return sql.toString();
    }

    /**
     * Each row's ISSUE_ID is turned into an Issue through the issue manager, and the lookup result
     * is added as returned. JDBC getLong gives 0 for a SQL NULL.
     */
    private static List<Issue> getIssues(final EntityManager entityManager, final IssueManager issueManager, final String sql)
    {
        final List<Issue> issues = new ArrayList<>();
        executeQuery(entityManager, sql, rs -> {
            try
            {
                while (rs.next())
                {
                    Long issueId = rs.getLong(ISSUE_ID);
                    issues.add(getIssue(issueManager, issueId));
                }
            } catch (SQLException e)
            {
                LOG.error("Error parsing SQL query", e);
            }
        });
        return issues;
    }

    /**
     * Collects the raw ISSUE_ID values in row order. The list is not de-duplicated beyond any
     * DISTINCT in the SQL.
     */
    private static List<Long> getIssuesIds(final EntityManager entityManager, final String sql)
    {
        final List<Long> issueIds = new ArrayList<>();
        executeQuery(entityManager, sql, rs -> {
            try
            {
                while (rs.next())
                {
                    Long issueId = rs.getLong(ISSUE_ID);
                    issueIds.add(issueId);
                }
            } catch (SQLException e)
            {
                LOG.error("Error parsing SQL query", e);
            }
        });
        return issueIds;
    }

    /**
     * Builds "KEY-NUM" strings. For example, project key "ABC" with issue number 42 gives
     * "ABC-42".
     */
    private static List<String> getKeys(final EntityManager entityManager, final String sql)
    {
        final List<String> keys = new ArrayList<>();
        executeQuery(entityManager, sql, rs -> {
            try
            {
                while (rs.next())
                {
                    String projectKey = rs.getString(PROJECT_KEY);
                    Long issueId = rs.getLong(ISSUE_NUM);
                    keys.add(projectKey + "-" + issueId);
                }
            } catch (SQLException e)
            {
                LOG.error("Error parsing SQL query", e);
            }
        });
        return keys;
    }

    private static Issue getIssue(final IssueManager issueManager, final Long id)
    {
        return issueManager.getIssueObject(id);
    }

    /**
     * Resolves both the test and the execution from each row's TEST_ID and TEST_EXEC_ID, and the
     * run from TEST_RUN_ID through the run manager.
     */
    private static List<TestRunAdapter> getTestRuns(EntityManager entityManager, final IssueManager issueManager, final TestRunManager testRunManager, final String sql)
    {
        final List<TestRunAdapter> testRunAdapters = new ArrayList<>();
        executeQuery(entityManager, sql, rs -> {
            try
            {
                while (rs.next())
                {
                    final int testRunId = rs.getInt(TEST_RUN_ID);
                    final Long testId = rs.getLong(TEST_ID);
                    final Long testExecId = rs.getLong(TEST_EXEC_ID);
                    testRunAdapters.add(new TestRunAdapter(testRunManager.getTestRunById(testRunId), issueManager.getIssueObject(testId),
                            issueManager.getIssueObject(testExecId)));
                }
            } catch (SQLException e)
            {
                LOG.error("Error parsing SQL query", e);
            }
        });

        return testRunAdapters;
    }

    /**
     * Runs one SELECT and passes the open ResultSet to the consumer. The consumer must read
     * everything inside the callback, because the try-with-resources closes the result set,
     * statement and connection in reverse order as soon as it returns.
     */
    private static void executeQuery(EntityManager entityManager, String sql, Consumer<ResultSet> resultSetConsumer)
    {
        try (Connection connection = entityManager.getProvider().getConnection();
             PreparedStatement statement = entityManager.getProvider().preparedStatement(connection, sql);
             ResultSet rs = statement.executeQuery())
        {
            resultSetConsumer.accept(rs);
        } catch (SQLException e)
        {
            // Failures while getting a connection, preparing or executing are only logged. Callers
            // then return whatever their lists hold, usually empty.
            LOG.error("Error executing SQL query", e);
        }
    }
}
