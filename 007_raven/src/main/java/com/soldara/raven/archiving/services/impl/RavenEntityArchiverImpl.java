/*
 * Keeps the archived flag of test runs and test repository leaves in step with the archived state
 * of their Jira issues and projects, and then recalculates the custom fields and requirement
 * statuses that depend on those runs. Project and issue-set requests open a transaction whose only
 * job is to submit a background task after a successful commit. That task groups the issues by
 * type, flips the flags in batches of 1000 ids (each batch in its own transaction together with
 * its activity records), evicts caches and recalculates fields. Separate integrity methods use SQL
 * joins against the issue and property tables to find runs and leaves whose flag disagrees with
 * their issues, and fix them with the same batch helpers.
 */
package com.soldara.raven.archiving.services.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.TransactionSupport;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Iterables;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.archiving.grouping.IssueGrouping;
import com.soldara.raven.archiving.services.RavenEntityArchiver;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.RavenIssueLinkDAO;
import com.soldara.raven.dao.TestRunDAO;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.manager.RequirementManager;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.repository.seq.CachedIssueLinkSequenceProvider;
import com.soldara.raven.repository.seq.CachedTestRunSequenceProvider;
import com.soldara.raven.requirement.cache.IssueObjCache;
import com.soldara.raven.requirement.cache.TestRunCache;
import com.soldara.raven.requirement.executor.XrayThreadPoolExecutor;
import com.soldara.raven.requirement.storage.ReqHistStatusManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.RequirementStatusUpdateService;
import com.soldara.raven.util.UserUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenEntityArchiverImpl implements RavenEntityArchiver
{
    private static final Logger logger = LoggerFactory.getLogger(RavenEntityArchiverImpl.class);

    /**
     * Only these four types are looked up by mapIssueTypesById, so issues of any other type are
     * never grouped for test run, leaf or plan processing, although they can still mark the
     * grouping as holding requirements.
     */
    private static final RavenIssueType[] archivableIssueTypes = {RavenIssueType.TEST, RavenIssueType.TESTEXECUTION,
            RavenIssueType.SUBTASKTESTEXECUTION, RavenIssueType.TESTPLAN};

    /**
     * Upper bound for every partition made by partitionIds and partitionIntegers; it caps the size
     * of each IN clause, issue lookup and per-batch transaction. For example, 2500 ids become
     * three batches of 1000, 1000 and 500.
     */
    private static final int batchSize = 1000;

    private final DAOContext daoContext;
    private final IssueManager issueManager;
    private final TestRunStatusCustomFieldService testRunStatusFieldService;
    private final RequirementManager requirementManager;
    private final RequirementStatusUpdateService requirementStatusUpdateService;
    private final RavenIssueLinkDAO issueLinkDAO;
    private final TestRunDAO testRunDAO;
    private final IssueDAO issueDAO;
    private final ReqHistStatusManager reqHistStatusManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestRunActivityManager testRunActivityManager;
    private final TestRunCache testRunCache;
    private final TransactionSupport transactionSupport;
    private final XrayThreadPoolExecutor xrayThreadPoolExecutor;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final IssueObjCache issueObjCache;
    private final CachedIssueLinkSequenceProvider issueLinkSequenceProvider;
    private final CachedTestRunSequenceProvider testRunSequenceProvider;
    private final RequirementService requirementService;

    public RavenEntityArchiverImpl(DAOContext daoContext, IssueManager issueManager, TestRunStatusCustomFieldService testRunStatusFieldService,
                                   RequirementManager requirementManager, RequirementStatusUpdateService requirementStatusUpdateService,
                                   RavenIssueLinkDAO issueLinkDAO, TestRunDAO testRunDAO, IssueDAO issueDAO,
                                   ReqHistStatusManager reqHistStatusManager, RavenIssueTypeService issueTypeService,
                                   TestRunActivityManager testRunActivityManager, TestRunCache testRunCache,
                                   XrayThreadPoolExecutor xrayThreadPoolExecutor, ArchivableEntityFilter archivableEntityFilter,
                                   IssueObjCache issueObjCache, CachedIssueLinkSequenceProvider issueLinkSequenceProvider,
                                   CachedTestRunSequenceProvider testRunSequenceProvider, RequirementService requirementService)
    {
        this.daoContext = daoContext;
        this.issueManager = issueManager;
        this.testRunStatusFieldService = testRunStatusFieldService;
        this.requirementManager = requirementManager;
        this.requirementStatusUpdateService = requirementStatusUpdateService;
        this.issueLinkDAO = issueLinkDAO;
        this.testRunDAO = testRunDAO;
        this.issueDAO = issueDAO;
        this.reqHistStatusManager = reqHistStatusManager;
        this.issueTypeService = issueTypeService;
        this.testRunActivityManager = testRunActivityManager;
        this.testRunCache = testRunCache;
        this.xrayThreadPoolExecutor = xrayThreadPoolExecutor;
        this.archivableEntityFilter = archivableEntityFilter;
        this.issueObjCache = issueObjCache;
        this.issueLinkSequenceProvider = issueLinkSequenceProvider;
        this.testRunSequenceProvider = testRunSequenceProvider;
        this.requirementService = requirementService;
        // TransactionSupport is fetched from the component accessor here rather than passed in, so
        // it is resolved once when this object is built.
        this.transactionSupport = ComponentAccessor.getComponent(TransactionSupport.class);
    }

    /**
     * Collects every issue id of the project and hands it to archiveTestRuns, which only schedules
     * background work; this method returns before any flag changes.
     */
    @Override
    public void archiveProject(ApplicationUser user, @NotNull Project project)
    {
        try
        {
            // The ids are copied into a HashSet because archiveTestRuns takes a Set, and
            // duplicates are dropped on the way.
            Set<Long> issueIds = new HashSet<>(issueManager.getIssueIdsForProject(project.getId()));
            archiveTestRuns(user, issueIds);
        }
        catch (GenericEntityException e)
        {
            // A lookup failure is logged and swallowed, so nothing is scheduled and the caller
            // sees a normal return.
            logger.error("Project Archive - Could not archive xray entities", e);
        }
    }

    /**
     * Mirror of archiveProject: all issue ids of the project are passed to restoreTestRuns, which
     * schedules the restore in the background.
     */
    @Override
    public void restoreProject(ApplicationUser user, @NotNull Project project)
    {
        try
        {
            Set<Long> issueIds = new HashSet<>(issueManager.getIssueIdsForProject(project.getId()));
            restoreTestRuns(user, issueIds);
        }
        catch (GenericEntityException e)
        {
            logger.error("Project Restore - Could not restore xray entities", e);
        }
    }

    /**
     * Repairs a single run on read: a run flagged archived while both its execution and its test
     * issue are unarchived gets restored at once. If either issue is archived the run is left as
     * it is, so an archived run under an archived test counts as consistent.
     */
    @Override
    public void enforceTestRunIntegrity(Issue execIssue, Issue testIssue, TestRun testRun)
    {
        boolean testRunIsArchived = archivableEntityFilter.isTestRunArchived(testRun);
        boolean issuesAreArchived = archivableEntityFilter.isIssueArchived(execIssue) || archivableEntityFilter.isIssueArchived(testIssue);

        if (testRunIsArchived && !issuesAreArchived)
        {
            logger.warn("Test Execution {} and Test {} issues are unarchived, but Test Run with id {} is archived. "
                            + "This is an integrity failure and will restore the Test Run.", execIssue.getKey(), testIssue.getKey(),
                    testRun.getID());

            // A user is needed because the restore batch records an activity under that user;
            // without one, the run is only logged and stays archived.
            Optional<ApplicationUser> userOptional = UserUtil.getLoggedInUserOpt();

            if (!userOptional.isPresent())
            {
                logger.error("No logged in user found, Test Run {} will remain archived", testRun.getID());
            }
            else
            {
                // Goes straight to the single-batch helper, so the one-id restore runs in its own
                // transaction and evicts the run from the cache, but no custom field recalculation
                // follows.
                persistRestoredBatch(userOptional.get(), Collections.singleton(testRun.getID()));
            }
        }
    }

    /**
     * The background task is registered with runAfterSuccessfulCommit and the transaction is
     * committed at once, so submission happens only once that commit succeeds; if it fails,
     * finallyRollbackIfNotCommitted rolls back and no task is submitted.
     */
    @Override
    public void archiveTestRuns(ApplicationUser user, Set<Long> archivedIssueIds)
    {
        Transaction transaction = transactionSupport.begin();

        try
        {
            transaction.runAfterSuccessfulCommit(() -> xrayThreadPoolExecutor.submit(archivingTask(user, archivedIssueIds), "Archiving in background"));
            transaction.commit();
        }
        finally
        {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Same commit-then-submit pattern as archiveTestRuns, with the restoring task.
     */
    @Override
    public void restoreTestRuns(ApplicationUser user, Set<Long> restoredIssueIds)
    {
        Transaction transaction = transactionSupport.begin();

        try
        {
            transaction.runAfterSuccessfulCommit(() -> xrayThreadPoolExecutor.submit(restoringTask(user, restoredIssueIds), "Restoring in background"));
            transaction.commit();
        }
        finally
        {
            transaction.finallyRollbackIfNotCommitted();
        }
    }

    /**
     * Selects runs flagged 'Y' whose execution issue and test issue are both unarchived and whose
     * projects carry no archiving property entry. LEFT JOINs keep runs whose issue row is absent;
     * for those the issue columns are NULL, so the run is treated as having an unarchived issue in
     * an unarchived project. Only the id, test issue id and execution issue id are selected, which
     * is all mapTestRunBeans reads.
     */
    @Override
    public Set<TestRunBean> findInconsistentArchivedTestRuns()
    {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ")
             .append("TR.").append(daoContext.entityColumnName("ID")).append(", ")
             .append("TR.").append(daoContext.entityColumnName("TEST_ISSUE_ID")).append(", ")
             .append("TR.").append(daoContext.entityColumnName("TEST_EXEC_ISSUE"))
             .append(" FROM ").append(daoContext.entityTableName(TestRun.class)).append(" TR")
             .append(" LEFT JOIN ").append(daoContext.issueTableName()).append(" JI ON JI.").append("id").append(" = TR.").append(daoContext.entityColumnName("TEST_EXEC_ISSUE"))
             .append(" LEFT JOIN ").append(daoContext.issueTableName()).append(" JII ON JII.").append("id").append(" = TR.").append(daoContext.entityColumnName("TEST_ISSUE_ID"))
             .append(" LEFT JOIN ").append(daoContext.jiraTableName("propertyentry")).append(" PE ON JI.")
                .append(daoContext.jiraColumnName("project")).append(" = PE.").append(daoContext.jiraColumnName("entity_id"))
                .append(" AND PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" = 'jira.archiving.projects'")
             .append(" LEFT JOIN ").append(daoContext.jiraTableName("propertyentry")).append(" PEE ON JII.")
                .append(daoContext.jiraColumnName("project")).append(" = PEE.").append(daoContext.jiraColumnName("entity_id"))
                .append(" AND PEE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" = 'jira.archiving.projects'")
             .append(" WHERE TR.").append(daoContext.entityColumnName("ARCHIVED")).append(" = 'Y'")
             .append(" AND (JI.").append("ARCHIVED").append(" = 'N'")
                .append(" OR JI.").append("ARCHIVED").append(" IS NULL)")
             .append(" AND (JII.").append("ARCHIVED").append(" = 'N'")
                .append(" OR JII.").append("ARCHIVED").append(" IS NULL)")
             .append(" AND (PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" IS NULL ")
                .append(" AND PEE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" IS NULL)");

        // On any query error the DAO context is given an empty set as the fallback result, so
        // callers treat failure as nothing to fix.
        return daoContext.executeQuery(query, this::mapTestRunBeans, Collections.emptySet());
    }

    /**
     * Finds archived test runs whose test and execution issues are not archived and not in archived projects,
     * then restores them.
     */
    @Override
    public void restoreInconsistentTestRuns()
    {
        // The user is checked before querying so that no work is done when activities could not be
        // recorded anyway.
        Optional<ApplicationUser> userOptional = UserUtil.getLoggedInUserOpt();

        if (!userOptional.isPresent())
        {
            logger.error("No logged in user, aborting test run integrity fix");
            return;
        }

        Set<TestRunBean> inconsistentTestRuns = findInconsistentArchivedTestRuns();

        if (inconsistentTestRuns.isEmpty())
        {
            return;
        }

        // Only the runs whose batches actually committed come back from persistRestoredTestRuns,
        // so fields are recalculated just for those.
        Set<TestRunBean> persistedTestRuns = persistRestoredTestRuns(userOptional.get(), inconsistentTestRuns);
        updateCustomFieldsAfterIntegrityFix(persistedTestRuns);
    }

    /**
     * Finds test runs that are not flagged as archived although their test or execution issue is archived
     * or belongs to an archived project.
     */
    @Override
    public Set<TestRunBean> findInconsistentRestoredTestRuns()
    {
        // Inverse of findInconsistentArchivedTestRuns: runs flagged 'N' or with no flag at all,
        // where either linked issue is archived 'Y' or either issue's project has an archiving
        // property entry.
        StringBuilder query = new StringBuilder();

        query.append("SELECT ")
             .append("TR.").append(daoContext.entityColumnName("ID")).append(", ")
             .append("TR.").append(daoContext.entityColumnName("TEST_ISSUE_ID")).append(", ")
             .append("TR.").append(daoContext.entityColumnName("TEST_EXEC_ISSUE"))
             .append(" FROM ").append(daoContext.entityTableName(TestRun.class)).append(" TR")
             .append(" LEFT JOIN ").append(daoContext.issueTableName()).append(" JI ON JI.").append("id").append(" = TR.").append(daoContext.entityColumnName("TEST_EXEC_ISSUE"))
             .append(" LEFT JOIN ").append(daoContext.issueTableName()).append(" JII ON JII.").append("id").append(" = TR.").append(daoContext.entityColumnName("TEST_ISSUE_ID"))
             .append(" LEFT JOIN ").append(daoContext.jiraTableName("propertyentry")).append(" PE ON JI.")
                .append(daoContext.jiraColumnName("project")).append(" = PE.").append(daoContext.jiraColumnName("entity_id"))
                .append(" AND PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" = 'jira.archiving.projects'")
             .append(" LEFT JOIN ").append(daoContext.jiraTableName("propertyentry")).append(" PEE ON JII.")
                .append(daoContext.jiraColumnName("project")).append(" = PEE.").append(daoContext.jiraColumnName("entity_id"))
                .append(" AND PEE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" = 'jira.archiving.projects'")
             .append(" WHERE (TR.").append(daoContext.entityColumnName("ARCHIVED")).append(" = 'N'")
                .append(" OR TR.").append(daoContext.entityColumnName("ARCHIVED")).append(" IS NULL) ")
             .append(" AND ((JI.").append("ARCHIVED").append(" = 'Y'")
                .append(" OR JII.").append("ARCHIVED").append(" = 'Y')")
                .append(" OR (PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" IS NOT NULL")
                .append(" OR PEE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" IS NOT NULL))");

        return daoContext.executeQuery(query, this::mapTestRunBeans, Collections.emptySet());
    }

    /**
     * Archives test runs that are not flagged as archived although their test or execution issue is archived
     * or belongs to an archived project.
     */
    @Override
    public void archiveInconsistentTestRuns()
    {
        // Same guard as restoreInconsistentTestRuns: without a logged-in user no activities can be
        // recorded, so the fix is abandoned before any query runs.
        Optional<ApplicationUser> userOptional = UserUtil.getLoggedInUserOpt();

        if (!userOptional.isPresent())
        {
            logger.error("No logged in user, aborting test run integrity fix");
            return;
        }

        Set<TestRunBean> inconsistentTestRuns = findInconsistentRestoredTestRuns();

        if (inconsistentTestRuns.isEmpty())
        {
            return;
        }

        // Archives through the same batching path as the background task, then schedules field
        // recalculation for the test issues of the committed runs only.
        Set<TestRunBean> persistedTestRuns = persistArchivedTestRuns(userOptional.get(), inconsistentTestRuns);
        updateCustomFieldsAfterIntegrityFix(persistedTestRuns);
    }

    /**
     * Leaves are linked to a test issue through TEST_ID only, so one issue join and one project
     * property join are enough. Selects leaves flagged 'Y' whose test issue is unarchived or
     * absent and whose project has no archiving entry.
     */
    @Override
    public List<Integer> findInconsistentArchivedLeafIds()
    {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ")
                .append("LF.").append(daoContext.entityColumnName("ID"))
                .append(" FROM ").append(daoContext.entityTableName(Leaf.class)).append(" LF")
                .append(" LEFT JOIN ").append(daoContext.issueTableName()).append(" JI ON JI.").append("id").append(" = LF.").append(daoContext.entityColumnName("TEST_ID"))
                .append(" LEFT JOIN ").append(daoContext.jiraTableName("propertyentry")).append(" PE ON JI.")
                    .append(daoContext.jiraColumnName("project")).append(" = PE.").append(daoContext.jiraColumnName("entity_id"))
                    .append(" AND PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" = 'jira.archiving.projects'")
                .append(" WHERE LF.").append(daoContext.entityColumnName("ARCHIVED")).append(" = 'Y'")
                .append(" AND (JI.").append("ARCHIVED").append(" = 'N'")
                    .append(" OR JI.").append("ARCHIVED").append(" IS NULL)")
                .append(" AND PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" IS NULL");

        return daoContext.executeQuery(query, this::mapLeafIds, Collections.emptyList());
    }

    @Override
    public void restoreInconsistentLeaves()
    {
        // Integer ids are widened to Long and collected into a set so they can go through
        // partitionIds.
        Set<Long> inconsistentLeaves = findInconsistentArchivedLeafIds().stream().map(Integer::longValue).collect(Collectors.toSet());

        if (inconsistentLeaves.isEmpty())
        {
            return;
        }

        // Each batch of at most 1000 leaf ids is cleared with its own UPDATE; there is no
        // transaction or activity record here, unlike the test run paths.
        partitionIds(inconsistentLeaves).forEach(list -> updateLeavesByIds(list, false));
    }

    /**
     * Selects leaves that are not flagged archived although their test issue is archived or the
     * issue's project carries an archiving property entry.
     */
    @Override
    public List<Integer> findInconsistentRestoredLeafIds()
    {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ")
                .append("LF.").append(daoContext.entityColumnName("ID"))
                .append(" FROM ").append(daoContext.entityTableName(Leaf.class)).append(" LF")
                .append(" LEFT JOIN ").append(daoContext.issueTableName()).append(" JI ON JI.").append("id").append(" = LF.").append(daoContext.entityColumnName("TEST_ID"))
                .append(" LEFT JOIN ").append(daoContext.jiraTableName("propertyentry")).append(" PE ON JI.")
                    .append(daoContext.jiraColumnName("project")).append(" = PE.").append(daoContext.jiraColumnName("entity_id"))
                    .append(" AND PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" = 'jira.archiving.projects'")
                .append(" WHERE (LF.").append(daoContext.entityColumnName("ARCHIVED")).append(" = 'N'")
                    .append(" OR LF.").append(daoContext.entityColumnName("ARCHIVED")).append(" IS NULL)")
                .append(" AND (JI.").append("ARCHIVED").append(" = 'Y'")
                .append(" OR (PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" IS NOT NULL ")
                    .append(" AND PE.").append(daoContext.jiraColumnName("PROPERTY_KEY")).append(" IS NOT NULL))");

        return daoContext.executeQuery(query, this::mapLeafIds, Collections.emptyList());
    }

    @Override
    public void archiveInconsistentLeaves()
    {
        // Widening and de-duplication as in restoreInconsistentLeaves, before batching.
        Set<Long> inconsistentLeaves = findInconsistentRestoredLeafIds().stream().map(Integer::longValue).collect(Collectors.toSet());

        if (inconsistentLeaves.isEmpty())
        {
            return;
        }

        // Each batch is set to 'Y' in its own UPDATE, matching leaves by their own ID column.
        partitionIds(inconsistentLeaves).forEach(list -> updateLeavesByIds(list, true));
    }

    /**
     * Sets the archived flag on leaves selected by leaf id, which differs from updateLeafBatch,
     * which selects leaves by their test issue id.
     */
    private void updateLeavesByIds(Collection<Long> leafIds, boolean archive)
    {
        StringBuilder query = new StringBuilder();

        String tableName = daoContext.entityTableName(Leaf.class);
        String archivedColumn = daoContext.entityColumnName("ARCHIVED");
        String idColumn = daoContext.entityColumnName("ID");
        // The id list comes from a partition, so the IN clause holds at most batchSize values.
        String inClause = daoContext.inClause(idColumn, leafIds);

        query.append("UPDATE ").append(tableName)
                .append(" SET ").append(archivedColumn).append(" = '").append(archive ? "Y" : "N").append("'")
                .append(" WHERE ").append(inClause);

        daoContext.executeUpdate(query);
    }

    /**
     * Turns the rows of the two test run integrity queries into beans carrying the test issue id,
     * execution issue id and run id; columns are read by their plain names, which the SELECT lists
     * provide.
     */
    private Set<TestRunBean> mapTestRunBeans(ResultSet resultSet)
    {
        try
        {
            Set<TestRunBean> testRunBeans = new HashSet<>();

            while (resultSet.next())
            {
                // Column order does not matter because values are read by name; the builder takes
                // the test issue id first and the execution issue id second.
                TestRunBean destructuredBean = TestRunBean.createBuilder(resultSet.getLong("TEST_ISSUE_ID"), resultSet.getLong("TEST_EXEC_ISSUE"))
                        .withId(resultSet.getInt("ID"))
                        .build();
                testRunBeans.add(destructuredBean);
            }

            return testRunBeans;
        }
        catch (SQLException e)
        {
            RavenEntityArchiverImpl.logger.error("Error fetching test runs beans", e);
            return Collections.emptySet();
        }
    }

    /**
     * Reads the ID column of each leaf row into a list; a read failure returns an empty list, so
     * the leaf fix skips this call.
     */
    private List<Integer> mapLeafIds(ResultSet resultSet)
    {
        try
        {
            List<Integer> charIds = new ArrayList<>();

            while (resultSet.next())
            {
                charIds.add(resultSet.getInt("ID"));
            }

            return charIds;
        }
        catch (SQLException e)
        {
            RavenEntityArchiverImpl.logger.error("Error processing test run char identifier results", e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds the archiving job run after commit. Order: group the archived issues, archive runs
     * linked to tests and executions, flag the tests' leaves, collect tests reachable from
     * archived plans, clear caches, refresh the requirement cache if requirements were involved,
     * and finally recalculate fields for every affected test issue.
     */
    private Runnable archivingTask(ApplicationUser user, Set<Long> archivedIssueIds)
    {
        return () -> {

            // Any exception is logged rather than thrown out of the pool task; batches already
            // committed by that point stay committed.
            try
            {
                // Group them lumping together Test Executions and Sub-Test executions
                IssueGrouping groupedIssues = groupArchivedIssues(archivedIssueIds);

                // The same issue id sets feed several steps below, so each is computed once from
                // the grouping.
                Set<Long> testIssueIds = groupedIssues.getIssueIds(RavenIssueType.TEST);
                Set<Long> testExecIssueIds = groupedIssues.getIssueIds(RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION);
                Set<Long> testPlanIssueIds = groupedIssues.getIssueIds(RavenIssueType.TESTPLAN);

                Set<Long> testIssueIdsToRecalculateCf = new HashSet<>();

                // The returned ids are test issue ids, not run ids: runs found through an
                // execution issue are also mapped to their test issue, since the test's status
                // fields are what need recalculating.
                Set<Long> archivedTestRunIssueIds = archiveTestRunsForIssues(testIssueIds, testExecIssueIds, user);
                testIssueIdsToRecalculateCf.addAll(archivedTestRunIssueIds);

                updateLeaves(testIssueIds, true);

                // Plans carry no archived flag handled here; their tests are only gathered so that
                // their custom fields are recalculated.
                Set<Long> archivedTestsFromPlans = getTestsFromArchivedPlans(testPlanIssueIds);
                testIssueIdsToRecalculateCf.addAll(archivedTestsFromPlans);

                // Clear any residual cache data
                clearCaches(archivedIssueIds, testIssueIds, testExecIssueIds);

                // The grouping sets this flag when any requirement issue was seen, whatever its
                // type.
                if (groupedIssues.hasRequirements())
                {
                    refreshRequirementCache();
                }

                if (CollectionUtils.isNotEmpty(testIssueIdsToRecalculateCf))
                {
                    updateAffectedIssueFields(testIssueIdsToRecalculateCf);
                }
            }
            catch (Exception e)
            {
                logger.error("Error running archiving background task", e);
            }
        };
    }

    /**
     * Invalidates cached issue objects for every key each test issue has held, and drops the
     * cached sequences for all given issue ids and for the execution issues, so later reads do not
     * use values computed before archiving.
     */
    private void clearCaches(Set<Long> linkIssueIds, Set<Long> testIssueIds, Set<Long> testExecIssueIds)
    {
        long start = System.nanoTime();
        logger.debug("     ~^~^~^~^ #### Clearing caches...");

        // Clear issue cache
        final Set<String> testIssueKeys = testIssueIds
                .stream()
                .map(issueManager::getAllIssueKeys)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        issueObjCache.invalidate(testIssueKeys);
        // Link sequences are cleared for the full incoming id set, not only for the grouped types.
        issueLinkSequenceProvider.clear(linkIssueIds);
        testRunSequenceProvider.clear(testExecIssueIds);

        logger.debug("     ~^~^~^~^ #### Finished clearing caches. Elapsed time in ms {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * Restore counterpart of archivingTask with the same step order, except that no cache clearing
     * step runs here.
     */
    private Runnable restoringTask(ApplicationUser user, Set<Long> restoredIssueIds)
    {
        return () -> {

            try
            {
                // Grouping keeps only issues that the filter reports as not archived, so issues
                // whose restore has not taken effect are skipped.
                IssueGrouping groupedIssues = groupRestoredIssues(restoredIssueIds);

                Set<Long> testIssueIds = groupedIssues.getIssueIds(RavenIssueType.TEST);
                Set<Long> testExecIssueIds = groupedIssues.getIssueIds(RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION);
                Set<Long> testPlanIssueIds = groupedIssues.getIssueIds(RavenIssueType.TESTPLAN);

                Set<Long> testIssueIdsToRecalculateCf = new HashSet<>();

                // As in archiving, the result is the set of test issue ids whose runs changed,
                // whichever side found them.
                Set<Long> restoredTestRunIssues = restoreTestRunsForIssues(testIssueIds, testExecIssueIds, user);
                testIssueIdsToRecalculateCf.addAll(restoredTestRunIssues);

                // Leaves follow their test issue only; execution issues have no leaf update.
                updateLeaves(testIssueIds, false);

                Collection<Long> restoredTestsFromPlans = getTestsFromRestoredPlans(testPlanIssueIds);
                testIssueIdsToRecalculateCf.addAll(restoredTestsFromPlans);

                if (groupedIssues.hasRequirements())
                {
                    refreshRequirementCache();
                }

                if (CollectionUtils.isNotEmpty(testIssueIdsToRecalculateCf))
                {
                    updateAffectedIssueFields(testIssueIdsToRecalculateCf);
                }
            }
            catch (Exception e)
            {
                logger.error("Error running restoring background task", e);
            }
        };
    }

    /**
     * Drops the project parent requirement cache entries, which is why it runs only when the
     * grouping saw a requirement issue.
     */
    private void refreshRequirementCache()
    {
        requirementService.removeEntriesFromProjectParentRequirementCache();
    }

    /**
     * Loads issues in batches of 1000 and keeps those the filter reports as archived, bucketing
     * them by type. The type map is built once per call and reused for every batch.
     */
    private IssueGrouping groupArchivedIssues(Set<Long> issueIds)
    {
        long start = System.nanoTime();
        logger.debug("Grouping archived issues...");

        IssueGrouping groupedIssues = new IssueGrouping();
        Map<String, RavenIssueType> idToIssueTypeMap = mapIssueTypesById();

        // Each partition is turned into issue objects in one lookup; ids with no issue simply
        // produce no entries.
        partitionIds(issueIds)
                .map(issueManager::getIssueObjects)
                .forEach(issues -> collectArchivableIssues(groupedIssues, idToIssueTypeMap, issues));

        logger.debug("Finished grouping archived issues. Elapsed time in ms {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return groupedIssues;
    }

    /**
     * Same as groupArchivedIssues but keeps issues the filter reports as not archived.
     */
    private IssueGrouping groupRestoredIssues(Set<Long> issueIds)
    {
        long start = System.nanoTime();
        logger.debug("Grouping restored issues...");

        IssueGrouping groupedIssues = new IssueGrouping();
        Map<String, RavenIssueType> idToIssueTypeMap = mapIssueTypesById();

        partitionIds(issueIds)
                .map(issueManager::getIssueObjects)
                .forEach(issues -> collectRestorableIssues(groupedIssues, idToIssueTypeMap, issues));

        logger.debug("Finished grouping restored issues. Elapsed time in ms {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return groupedIssues;
    }

    /**
     * Maps the issue type id string of each resolvable type to its enum value. Types that
     * safeGetIssueType cannot resolve are filtered out, so a missing type means its issues are
     * ignored rather than failing. If two enum values resolved to the same id, toMap would throw
     * IllegalStateException, which the background task's catch would log.
     */
    private Map<String, RavenIssueType> mapIssueTypesById()
    {
        return Stream.of(archivableIssueTypes)
                .map(issueType -> Pair.of(issueType, issueTypeService.safeGetIssueType(issueType)))
                .filter(pair -> pair.getRight().isPresent())
                .map(pair -> Pair.of(pair.getLeft(), pair.getRight().get()))
                .collect(Collectors.toMap(pair -> pair.getRight().getId(), Pair::getLeft));
    }

    /**
     * Each issue is wrapped in an Optional only to chain the filter and type lookups; an issue
     * that fails the filter or has no type reaches groupIssue never.
     */
    private void collectArchivableIssues(IssueGrouping groupedIssues, Map<String, RavenIssueType> idToIssueTypeMap, List<Issue> issues)
    {
        for (Issue issue : issues)
        {
            Optional.of(issue)
                    .filter(archivableEntityFilter::isIssueArchived)
                    .map(Issue::getIssueType)
                    .map(IssueConstant::getId)
                    .ifPresent(issueTypeId -> groupIssue(groupedIssues, idToIssueTypeMap, issue, issueTypeId));
        }
    }

    /**
     * Same chain as collectArchivableIssues with the not-archived filter, used for restores.
     */
    private void collectRestorableIssues(IssueGrouping groupedIssues, Map<String, RavenIssueType> idToIssueTypeMap, List<Issue> issues)
    {
        for (Issue issue : issues)
        {
            Optional.of(issue)
                    .filter(archivableEntityFilter::isIssueNotArchived)
                    .map(Issue::getIssueType)
                    .map(IssueConstant::getId)
                    .ifPresent(issueTypeId -> groupIssue(groupedIssues, idToIssueTypeMap, issue, issueTypeId));
        }
    }

    /**
     * An issue whose type id is not in the map is not added to any bucket, but it can still mark
     * the grouping as holding requirements, because that check is independent of the type map.
     */
    private void groupIssue(IssueGrouping groupedIssues, Map<String, RavenIssueType> idToIssueTypeMap, Issue issue, String issueTypeId)
    {
        Optional.ofNullable(idToIssueTypeMap.get(issueTypeId)).ifPresent(ravenIssueType -> groupedIssues.addIssue(ravenIssueType, issue.getId()));

        if (requirementService.isRequirementIssue(issue))
        {
            groupedIssues.setHasRequirements(true);
        }
    }

    /**
     * Streams batches of test issue ids, then batches of execution issue ids, through the archive
     * helpers and collects the affected test issue ids into a set, removing duplicates when one
     * test was reached from both sides.
     */
    private Set<Long> archiveTestRunsForIssues(Set<Long> testIssueIds, Set<Long> testExecIssueIds, ApplicationUser user)
    {
        long start = System.nanoTime();
        logger.debug("Archiving xray test runs...");

        // An AtomicLong is used because the lambdas need a mutable counter; it only feeds the log
        // line and sums committed runs across all batches.
        AtomicLong i = new AtomicLong(0);
        Set<Long> testRunsToArchiveIssueIds = Stream.concat(
                partitionIds(testIssueIds).flatMap(ids -> archiveTestRunsByTestIssue(ids, user, i)),
                partitionIds(testExecIssueIds).flatMap(ids -> archiveTestRunsByExecIssue(ids, user, i))
        ).collect(Collectors.toSet());

        logger.debug("Finished archiving a total of {} test runs. Elapsed time in ms {}",
                i.get(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return testRunsToArchiveIssueIds;
    }

    /**
     * Empty input returns early with only a debug log, so no UPDATE is issued.
     */
    private void updateLeaves(Set<Long> testIssueIds, boolean archived)
    {
        if (CollectionUtils.isEmpty(testIssueIds))
        {
            logger.debug("No Xray Test Run Test Issues received");
            return;
        }

        long start = System.nanoTime();
        logger.debug("Archiving/restoring xray test repository leaves...");

        updateLeavesByTestIds(testIssueIds, archived);

        logger.debug("Finished xray test repository leaf archiving/restoring. Elapsed time in ms {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * For one batch of test issue ids, archives their unarchived runs and yields the test issue id
     * of each run that committed.
     */
    private Stream<Long> archiveTestRunsByTestIssue(Collection<Long> testIssueIds, ApplicationUser user, AtomicLong i)
    {
        if (CollectionUtils.isEmpty(testIssueIds))
        {
            logger.debug("No Xray Test Run Test Issues received");
            return Stream.empty();
        }

        return archiveTestRunsOfType(user, testIssueIds, RavenIssueType.TEST, i)
                .stream()
                .map(TestRunBean::getTestIssueId);
    }

    /**
     * Execution batches, sub-test executions included, are passed with the TESTEXECUTION type so
     * that they are matched on the TEST_EXEC_ISSUE column.
     */
    private Stream<Long> archiveTestRunsByExecIssue(Collection<Long> testExecIssueIds, ApplicationUser user, AtomicLong i)
    {
        if (CollectionUtils.isEmpty(testExecIssueIds))
        {
            logger.debug("No Xray Test Run Test Exec Issues received");
            return Stream.empty();
        }

        return archiveTestRunsOfType(user, testExecIssueIds, RavenIssueType.TESTEXECUTION, i)
                .stream()
                .map(TestRunBean::getTestIssueId);
    }

    /**
     * Timing wrapper around getTestIssueIdsFromPlans for the archive path.
     */
    private Set<Long> getTestsFromArchivedPlans(Set<Long> testPlansToArchiveIds)
    {
        long start = System.nanoTime();
        logger.debug("Getting tests from archived test plans...");

        Set<Long> testIssuesToArchive = getTestIssueIdsFromPlans(testPlansToArchiveIds);

        logger.debug("Finished getting tests from archived test plans. Elapsed time in ms {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return testIssuesToArchive;
    }

    /**
     * Restore counterpart of archiveTestRunsForIssues; the result again holds test issue ids of
     * runs that committed.
     */
    private Set<Long> restoreTestRunsForIssues(Set<Long> testIssueIds, Set<Long> testExecIssueIds, ApplicationUser user)
    {
        long start = System.nanoTime();
        logger.debug("Restoring xray test runs...");

        AtomicLong i = new AtomicLong(0);
        Set<Long> testRunsToArchiveIssueIds = Stream.concat(
                partitionIds(testIssueIds).flatMap(ids -> restoreTestRunsByTestIssue(ids, user, i)),
                partitionIds(testExecIssueIds).flatMap(ids -> restoreTestRunsByExecIssue(ids, user, i))
        ).collect(Collectors.toSet());

        logger.debug("Finished restoring a total of {} test runs. Elapsed time in ms {}",
                i.get(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return testRunsToArchiveIssueIds;
    }

    /**
     * Yields test issue ids of runs restored through their test issue, for one batch.
     */
    private Stream<Long> restoreTestRunsByTestIssue(Collection<Long> testIssueIds, ApplicationUser user, AtomicLong i)
    {
        if (CollectionUtils.isEmpty(testIssueIds))
        {
            logger.debug("No Xray Test Run Test Issues received");
            return Stream.empty();
        }

        return restoreTestRunsOfType(user, testIssueIds, RavenIssueType.TEST, i)
                .stream()
                .map(TestRunBean::getTestIssueId);
    }

    /**
     * Yields test issue ids of runs restored through their execution issue; sub-test executions
     * share this path.
     */
    private Stream<Long> restoreTestRunsByExecIssue(Collection<Long> testExecIssueIds, ApplicationUser user, AtomicLong i)
    {
        if (CollectionUtils.isEmpty(testExecIssueIds))
        {
            logger.debug("No Xray Test Run Test Exec Issues received");
            return Stream.empty();
        }

        return restoreTestRunsOfType(user, testExecIssueIds, RavenIssueType.TESTEXECUTION, i)
                .stream()
                .map(TestRunBean::getTestIssueId);
    }

    /**
     * Finds unarchived runs for the ids and archives them, adding the number that committed to the
     * shared counter. Runs in failed batches are not counted.
     */
    private Set<TestRunBean> archiveTestRunsOfType(ApplicationUser user, Collection<Long> issueIds, RavenIssueType type, AtomicLong i)
    {
        if (CollectionUtils.isEmpty(issueIds))
        {
            return Collections.emptySet();
        }

        // The lookup stream is collected to a set first because persistArchivedTestRuns needs both
        // the beans and their ids.
        Set<TestRunBean> archivedTestRuns = persistArchivedTestRuns(user, findNotArchivedTestRunsByType(issueIds, type).collect(Collectors.toSet()));
        i.addAndGet(archivedTestRuns.size());

        return archivedTestRuns;
    }

    /**
     * Splits run ids into batches of 1000, each persisted in its own transaction, and returns only
     * the beans whose batch committed. For example, with 2500 runs and a failing second batch, the
     * 1500 beans of batches one and three are returned.
     */
    private Set<TestRunBean> persistArchivedTestRuns(ApplicationUser user, Set<TestRunBean> testRuns)
    {
        Set<Integer> testRunIds = extractTestRunIds(testRuns);

        // Sanity check
        if (CollectionUtils.isEmpty(testRunIds))
        {
            return Collections.emptySet();
        }

        // HashSet::new turns each partition list into the Set that persistArchivedBatch takes.
        Set<Integer> persistedIds = partitionIntegers(testRunIds).map(HashSet::new)
                .map(ids -> persistArchivedBatch(user, ids))
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        // The bean id is narrowed to int so it matches the Integer elements; a boxed long would
        // never equal an Integer and every bean would be dropped.
        return testRuns.stream()
                .filter(testRun -> persistedIds.contains((int) testRun.getId()))
                .collect(Collectors.toSet());
    }

    /**
     * Sets the flag and records the activities in one transaction, so a failure in either leaves
     * neither. Returns the ids on commit and an empty set on any failure, which is how callers
     * tell which batches took effect.
     */
    private Set<Integer> persistArchivedBatch(ApplicationUser user, Set<Integer> testRunIds)
    {
        Transaction transaction = transactionSupport.begin();

        // Persist test runs
        try
        {
            markTestRunsArchived(testRunIds);

            // A false result means the activities were not saved; rolling back also reverts the
            // flag update made above, so flags and activity history stay in step.
            boolean couldCreateActivities = recordArchiveActivity(testRunIds, user);

            if (!couldCreateActivities)
            {
                logger.error("Something went wrong while saving activities during archiving a batch of {} test runs, rolling back...",
                        testRunIds.size());
                transaction.rollback();
                return Collections.emptySet();
            }

            transaction.commit();
        }
        catch (Exception e)
        {
            logger.error("Failed archiving a batch of {} test runs, rolling back...", testRunIds.size(), e);
            transaction.rollback();
            return Collections.emptySet();
        }
        finally
        {
            // Covers any path that leaves without commit or explicit rollback, such as an Error
            // that the catch does not handle.
            transaction.finallyRollbackIfNotCommitted();
        }

        // Eviction happens only after the commit, so a later cache load reads the committed flag;
        // failed batches are never evicted.
        testRunIds.forEach(this::evictTestRunCache);
        return testRunIds;
    }

    /**
     * Finds archived runs for the ids and restores them, counting only runs whose batch committed.
     */
    private Set<TestRunBean> restoreTestRunsOfType(ApplicationUser user, Collection<Long> issueIds, RavenIssueType type, AtomicLong i)
    {
        if (CollectionUtils.isEmpty(issueIds))
        {
            return Collections.emptySet();
        }

        Set<TestRunBean> restoredTestRuns = persistRestoredTestRuns(user, findArchivedTestRunsByType(issueIds, type).collect(Collectors.toSet()));
        i.addAndGet(restoredTestRuns.size());

        return restoredTestRuns;
    }

    /**
     * Same batching and filtering as persistArchivedTestRuns; also used directly by the integrity
     * fix with beans from the SQL query.
     */
    private Set<TestRunBean> persistRestoredTestRuns(ApplicationUser user, Set<TestRunBean> testRuns)
    {
        Set<Integer> testRunIds = extractTestRunIds(testRuns);

        // Sanity check
        if (CollectionUtils.isEmpty(testRunIds))
        {
            return Collections.emptySet();
        }

        Set<Integer> persistedIds = partitionIntegers(testRunIds).map(HashSet::new)
                .map(ids -> persistRestoredBatch(user, ids))
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        // Narrowed to int for the same Integer membership test as in the archive path.
        return testRuns.stream()
                .filter(testRun -> persistedIds.contains((int) testRun.getId()))
                .collect(Collectors.toSet());
    }

    /**
     * Restore counterpart of persistArchivedBatch: flag and activities commit together, the cache
     * is evicted only after commit, and an empty set signals failure.
     */
    private Set<Integer> persistRestoredBatch(ApplicationUser user, Set<Integer> testRunIds)
    {
        Transaction transaction = transactionSupport.begin();

        // Persist test runs
        try
        {
            markTestRunsRestored(testRunIds);

            boolean couldCreateActivities = recordRestoreActivity(testRunIds, user);

            if (!couldCreateActivities)
            {
                logger.error("Something went wrong while saving activities during restoring a batch of {} test runs, rolling back...",
                        testRunIds.size());
                transaction.rollback();
                return Collections.emptySet();
            }

            transaction.commit();
        }
        catch (Exception e)
        {
            logger.error("Failed restoring a batch of {} test runs, rolling back...", testRunIds.size(), e);
            transaction.rollback();
            return Collections.emptySet();
        }
        finally
        {
            transaction.finallyRollbackIfNotCommitted();
        }

        testRunIds.forEach(this::evictTestRunCache);
        return testRunIds;
    }

    /**
     * Any type other than TEST is matched on the execution issue column.
     */
    private Stream<TestRunBean> findNotArchivedTestRunsByType(Collection<Long> ids, RavenIssueType type)
    {
        return type == RavenIssueType.TEST ? findNotArchivedTestRunsByColumn(ids, "TEST_ISSUE_ID") :
                findNotArchivedTestRunsByColumn(ids, "TEST_EXEC_ISSUE");
    }

    /**
     * Same column choice as findNotArchivedTestRunsByType, for archived runs.
     */
    private Stream<TestRunBean> findArchivedTestRunsByType(Collection<Long> ids, RavenIssueType type)
    {
        return type == RavenIssueType.TEST ? findArchivedTestRunsByColumn(ids, "TEST_ISSUE_ID") :
                findArchivedTestRunsByColumn(ids, "TEST_EXEC_ISSUE");
    }

    /**
     * No further filtering on archive: a run is archived as soon as either of its issues is being
     * archived.
     */
    private Stream<TestRunBean> findNotArchivedTestRunsByColumn(Collection<Long> ids, String column)
    {
        return testRunDAO.findByIssueIds(ids, column, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY).stream();
    }

    /**
     * A run is restored only when the issue on its other side is unarchived too. For example,
     * restoring a test whose run belongs to a still-archived execution leaves that run archived,
     * and the same holds the other way round.
     */
    private Stream<TestRunBean> findArchivedTestRunsByColumn(Collection<Long> ids, String column)
    {
        Set<TestRunBean> testRuns = testRunDAO.findByIssueIds(ids, column, ArchiveFilterMode.ARCHIVED_ENTITIES_ONLY);

        if (CollectionUtils.isEmpty(testRuns))
        {
            return Stream.empty();
        }

        // Runs found through the test issue are checked against their execution issues.
        if (StringUtils.equals(column, "TEST_ISSUE_ID"))
        {
            Set<Long> notArchivedTestExecIds = findLinkedIssueIds(testRuns.stream()
                    .map(TestRunBean::getTestExecId)
                    .collect(Collectors.toSet()));

            return testRuns.stream()
                    .filter(testRun -> notArchivedTestExecIds.contains(testRun.getTestExecId()));
        }

        // Runs found through the execution issue are checked against their test issues.
        if (StringUtils.equals(column, "TEST_EXEC_ISSUE"))
        {
            Set<Long> notArchivedTestIds = findLinkedIssueIds(testRuns.stream()
                    .map(TestRunBean::getTestIssueId)
                    .collect(Collectors.toSet()));

            return testRuns.stream()
                    .filter(testRun -> notArchivedTestIds.contains(testRun.getTestIssueId()));
        }

        // Any other column name yields no runs, so nothing is restored.
        return Stream.empty();
    }

    /**
     * Returns those of the given ids whose issues the DAO reports as unarchived, querying in
     * batches of 1000.
     */
    private Set<Long> findLinkedIssueIds(Set<Long> ids)
    {
        return partitionIds(ids).map(issueDAO::getUnarchivedIssueIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private void markTestRunsArchived(Collection<Integer> testRunIds)
    {
        updateTestRunArchivedFlag(testRunIds, true);
    }

    private void markTestRunsRestored(Collection<Integer> testRunIds)
    {
        updateTestRunArchivedFlag(testRunIds, false);
    }

    /**
     * Builds one UPDATE setting the flag to 'Y' or 'N' for the given run ids; it relies on the
     * caller's transaction for rollback.
     */
    private void updateTestRunArchivedFlag(Collection<Integer> testRunIds, boolean archive)
    {
        StringBuilder query = new StringBuilder();

        String tableName = daoContext.entityTableName(TestRun.class);
        String archivedColumn = daoContext.entityColumnName("ARCHIVED");
        String idColumn = daoContext.entityColumnName("ID");
        String idClause = daoContext.inClause(idColumn, testRunIds);

        query.append("UPDATE ").append(tableName)
                .append(" SET ").append(archivedColumn).append(" = '").append(archive ? "Y" : "N").append("'")
                .append(" WHERE ").append(idClause);

        daoContext.executeUpdate(query);
    }

    /**
     * Batches test issue ids so that each UPDATE has at most 1000 values in its IN clause.
     */
    private void updateLeavesByTestIds(Set<Long> testIds, boolean archived)
    {
        partitionIds(testIds).forEach(ids -> updateLeafBatch(ids, archived));
    }

    /**
     * Flags every leaf whose TEST_ID is in the batch; a test with several leaves has all of them
     * changed together.
     */
    private void updateLeafBatch(Collection<Long> testIds, boolean archive)
    {
        StringBuilder query = new StringBuilder();

        String tableName = daoContext.entityTableName(Leaf.class);
        String archivedColumn = daoContext.entityColumnName("ARCHIVED");
        String testIdColumn = daoContext.entityColumnName("TEST_ID");
        String testIdsClause = daoContext.inClause(testIdColumn, testIds);

        query.append("UPDATE ").append(tableName)
                .append(" SET ").append(archivedColumn).append(" = '").append(archive ? "Y" : "N").append("'")
                .append(" WHERE ").append(testIdsClause);

        daoContext.executeUpdate(query);
    }

    /**
     * Timing wrapper for the restore path; the plan lookup is the same one used when archiving.
     */
    private Collection<Long> getTestsFromRestoredPlans(Set<Long> testPlanIssueIds)
    {
        long start = System.nanoTime();
        logger.debug("Getting tests from restored test plans...");

        Set<Long> testIssuesToArchive = getTestIssueIdsFromPlans(testPlanIssueIds);

        logger.debug("Finished getting tests from restored test plans. Elapsed time in ms {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return testIssuesToArchive;
    }

    /**
     * Empty input returns an empty set without querying; otherwise the tests linked to each batch
     * of plans are merged into one set.
     */
    private Set<Long> getTestIssueIdsFromPlans(Set<Long> testPlansToArchiveIds)
    {
        if (CollectionUtils.isEmpty(testPlansToArchiveIds))
        {
            logger.debug("No Xray Test Plan Issues received");
            return Collections.emptySet();
        }

        return partitionIds(testPlansToArchiveIds).map(issueLinkDAO::getTestIdsFromTestPlans)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Takes the test issue ids of the fixed runs and recalculates their fields on the background
     * pool, so the integrity methods return before the fields change.
     */
    private void updateCustomFieldsAfterIntegrityFix(Set<TestRunBean> restoredTestRuns)
    {
        if (CollectionUtils.isEmpty(restoredTestRuns))
        {
            return;
        }

        Set<Long> testIssueIds = restoredTestRuns.stream()
                .map(TestRunBean::getTestIssueId)
                .collect(Collectors.toSet());

        // Sanity check
        if (CollectionUtils.isEmpty(testIssueIds))
        {
            return;
        }

        xrayThreadPoolExecutor.submit(() -> updateAffectedIssueFields(testIssueIds), "Updating cf values, after integrity fix");
    }

    /**
     * For each batch of test ids: load issues, skip empty batches, refresh the test run status
     * fields, then collect covered requirement ids. The requirements are updated in one call and
     * then get one status snapshot each.
     */
    private void updateAffectedIssueFields(Set<Long> testIssueIds)
    {
        if (CollectionUtils.isNotEmpty(testIssueIds))
        {
            logger.debug("{} Test Issues were affected will recalculate test run status cf value", testIssueIds.size());
        }

        final long start = System.nanoTime();

        // The refresh happens inside map so that each batch is refreshed before its covered
        // requirements are read.
        Set<Long> affectedRequirementIds = partitionIds(testIssueIds)
                .map(issueManager::getIssueObjects)
                .filter(CollectionUtils::isNotEmpty)
                .map(this::updateTestRunStatusFields)
                .map(this::findRequirementIds)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        if (CollectionUtils.isNotEmpty(affectedRequirementIds))
        {
            logger.debug("{} Requirement Issues were affected, will recalculate requirement status cf value", affectedRequirementIds.size());

            requirementStatusUpdateService.updateRequirementStatus(affectedRequirementIds);
            // DateTime.now() is read once per requirement, so snapshots in one run can carry
            // slightly different times.
            affectedRequirementIds.forEach(id -> reqHistStatusManager.saveStatusSnapshot(DateTime.now(), id));
        }

        logger.debug("#### Finished updating affected issue custom fields. Elapsed time in ms {}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * Returns its input so that it can sit inside the stream pipeline between loading and
     * requirement lookup.
     */
    private List<Issue> updateTestRunStatusFields(List<Issue> issues)
    {
        testRunStatusFieldService.refreshStatuses(issues);
        return issues;
    }

    private Set<Long> findRequirementIds(List<Issue> issues)
    {
        return requirementManager.getCoveredRequirementIds(issues);
    }

    /**
     * Guava's partition gives consecutive lists of at most batchSize elements in the set's
     * iteration order; an empty set gives an empty stream, so downstream work never runs.
     */
    private Stream<List<Long>> partitionIds(Set<Long> initialSet)
    {
        return StreamSupport.stream(Iterables.partition(initialSet, RavenEntityArchiverImpl.batchSize).spliterator(), false);
    }

    /**
     * Integer twin of partitionIds, used for run ids.
     */
    private Stream<List<Integer>> partitionIntegers(Set<Integer> initialSet)
    {
        return StreamSupport.stream(Iterables.partition(initialSet, RavenEntityArchiverImpl.batchSize).spliterator(), false);
    }

    /**
     * Records one archive activity set for the batch under the user; its boolean result decides
     * commit or rollback in persistArchivedBatch.
     */
    private boolean recordArchiveActivity(Set<Integer> testRunIds, ApplicationUser user)
    {
        return testRunActivityManager.createActivities(user, testRunIds, TestRunActivityType.TEST_RUN_ARCHIVED);
    }

    /**
     * Restore twin of recordArchiveActivity, checked in persistRestoredBatch.
     */
    private boolean recordRestoreActivity(Set<Integer> testRunIds, ApplicationUser user)
    {
        return testRunActivityManager.createActivities(user, testRunIds, TestRunActivityType.TEST_RUN_RESTORED);
    }

    /**
     * Bean ids are narrowed with intValue to match the Integer run ids used for the flag update,
     * activities and cache eviction.
     */
    private Set<Integer> extractTestRunIds(Set<TestRunBean> testRuns)
    {
        return testRuns.stream()
                .map(TestRunBean::getId)
                .map(Long::intValue)
                .collect(Collectors.toSet());
    }

    /**
     * Removes one run from the run cache; called only for ids of committed batches.
     */
    private void evictTestRunCache(int id)
    {
        testRunCache.evict(id);
    }
}
