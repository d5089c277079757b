/*
 * Finds parent–child links between parameter-dataset owners (test runs, test plan test links and
 * tests) by building dialect-specific SQL and reading each row into a DatasetRelations. Each
 * public method skips the database and returns empty relations when given no IDs. Every query is a
 * template whose {placeholders} are filled from a map of table names, column names and the AS
 * keyword supplied by DAOContext. All three public methods hand their rows to readDatasetRelations
 * with the child and parent entity types. Test runs are first narrowed by findSingleTestRunIds, so
 * that a run maps to at most one test plan test parent.
 */
package com.soldara.raven.parameterizedtest.dataset.service.impl;

import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.model.TETestPlanLink;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRelations;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetHierarchyHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the DAOContext, which provides every table name, column name and SQL
 * fragment, and runs the queries.
 */
public class DatasetHierarchyHelperImpl implements DatasetHierarchyHelper {

    private static final Logger logger = LoggerFactory.getLogger(DatasetHierarchyHelperImpl.class);

    private final DAOContext daoContext;

    public DatasetHierarchyHelperImpl(DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    /**
     * Relates each test run to the test plan test link it was run under. A run is only returned
     * when that link has its own TEST_TP dataset row. Runs that reach zero or several plan test
     * links are dropped beforehand, so no run gets two parents.
     */
    @Override
    public DatasetRelations getTestRunDatasets(Set<Long> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds))
            return new DatasetRelations();
        // Keep only the test runs that match exactly one test plan test link
        Set<Long> singleTestRunIds = findSingleTestRunIds(testRunIds);
        // The second empty check covers input IDs that all reached zero or several plan test
        // links; building an IN clause from an empty set is avoided.
        if (CollectionUtils.isEmpty(singleTestRunIds))
            return new DatasetRelations();

        // Fetch all datasets associated with the Test Run and
        // relate the corresponding Test Plan Test ID.
        // NOTE: this is the parent relation between Test Run and
        // the Test Plan Test, both being related by a Parameter Dataset.

        final String query = "SELECT TR.{testRunId}{as}child, TPT.{testPlanTestId}{as}parent" +
                " FROM {testRunTable}{as}TR, {testPlanTestTable}{as}TPT, {testExecTestPlanTable}{as}TETPT, {entityDatasetTable}{as}PARAM" +
                " WHERE TR.{testRunTestExecId} = TETPT.{testExecTestPlanSourceIssue}" +
                " AND TR.{testRunTestId} = TPT.{testPlanTestTargetIssue}" +
                " AND TETPT.{testExecTestPlanTargetIssue} = TPT.{testPlanTestSourceIssue}" +
                " AND TPT.{testPlanTestLinkId} = PARAM.{entityDatasetId}" +
                " AND PARAM.{entityDatasetType} = '{paramEntityTypeTestPlanTest}'" +
                " AND {inTestRunIds}";

        // The key "as" is replaced by the dialect's alias keyword. Several placeholders map to the
        // same physical column (ID, SOURCE_ISSUE, TARGET_ISSUE) but keep their own keys so the
        // template reads per table.
        Map<String, String> queryParams = new HashMap<String, String>() {{
            put("as", daoContext.getAsKeyword());
            put("testRunId", daoContext.getColumnName("ID"));
            put("testPlanTestId", daoContext.getColumnName("ID"));
            put("testRunTable", daoContext.getTableName(TestRun.class));
            put("testPlanTestTable", daoContext.getTableName(TestPlanTestLink.class));
            put("testExecTestPlanTable", daoContext.getTableName(TETestPlanLink.class));
            put("entityDatasetTable", daoContext.getTableName(EntityDatasetSize.class));
            put("testRunTestExecId", daoContext.getColumnName("TEST_EXEC_ISSUE"));
            put("testExecTestPlanSourceIssue", daoContext.getColumnName("SOURCE_ISSUE"));
            put("testRunTestId", daoContext.getColumnName("TEST_ISSUE_ID"));
            put("testPlanTestTargetIssue", daoContext.getColumnName("TARGET_ISSUE"));
            put("testExecTestPlanTargetIssue", daoContext.getColumnName("TARGET_ISSUE"));
            put("testPlanTestSourceIssue", daoContext.getColumnName("SOURCE_ISSUE"));
            put("testPlanTestLinkId", daoContext.getColumnName("ID"));
            put("entityDatasetId", daoContext.getColumnName("ENTITY_ID"));
            put("entityDatasetType", daoContext.getColumnName("PARAM_ENTITY_TYPE"));
            // The enum name is substituted inside the quotes of the template, giving a string
            // literal such as 'TEST_TP'.
            put("paramEntityTypeTestPlanTest", DatasetEntityType.TEST_TP.name());
            // The IN clause is built from the filtered set, not the caller's testRunIds.
            put("inTestRunIds", daoContext.buildInClause("TR." + daoContext.getColumnName("ID"), singleTestRunIds));
        }};

        // StringSubstitutor replaces every {key} found in the map; a key missing from the map
        // would stay in the SQL as literal text.
        StringBuilder sb = new StringBuilder(StringSubstitutor.replace(query, queryParams, "{", "}"));

        // This query selects no testVersionId column, so readDatasetRelations builds the TEST_TP
        // parent keys with a null version.
        return daoContext.executeQuery(sb, set -> readDatasetRelations(DatasetEntityType.TEST_RUN, DatasetEntityType.TEST_TP, set), new DatasetRelations());
    }

    /**
     * Reads the first column of each row as a test run ID and returns an unmodifiable set. On
     * SQLException it logs the error and returns an empty set, so a failed read looks the same as
     * no matches.
     */
    private Set<Long> readTestRunIds(ResultSet set) {
        try {
            Set<Long> result = new HashSet<>();
            while (set.next()) {
                result.add(set.getLong(1));
            }
            return Collections.unmodifiableSet(result);
        } catch (SQLException e) {
            logger.error("Error processing Test Run ID entities", e);
        }

        return Collections.emptySet();
    }

    /**
     * Relates each test run to its test issue when that test has a TEST dataset. The version
     * attached to the parent is the run's TEST_VERSION_ID when not NULL. Otherwise it is the ID of
     * the test's version with the lowest RANK, taken by the ordered subquery.
     */
    @Override
    public DatasetRelations getTestDatasets(Set<Long> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return new DatasetRelations();
        }

        // The row limit of 1 comes from the dialect, since the syntax for limiting a subquery to
        // one row differs between databases.
        final String limitClause = daoContext.getLimitClause(1);
        // Use the Test Run's TEST_VERSION_ID if set, otherwise the
        // lowest ranked TEST_VERSION of the Test
        final String query =
                "SELECT tr.{testRunId}{as}child, tr.{testRunTestIssueId}{as}parent," +
                        " COALESCE(tr.{testRunTestVersion},  " +
                        "(SELECT tve.{testVersionId} FROM {testVersionTable}{as}tve" +
                        " WHERE tve.{testVersionEntityId} = tr.{testRunTestIssueId}" +
                        " ORDER BY tve.{testVersionRank} ASC " + limitClause +
                        ")) {as} testVersionId" +
                        " FROM {testRunTable}{as}tr, {entityDatasetTable}{as}param, {testVersionTable}{as}tv" +
                        " WHERE tr.{testRunTestIssueId} = param.{entityDatasetEntityId}" +
                        " AND param.{entityDatasetEntityType} = '{testParamEntityType}'" +
                        " AND  tv.{testVersionEntityId} = tr.{testRunTestIssueId}" +
                        " AND{inTestRunIds}";

        Map<String, String> queryParams = new HashMap<String, String>() {
            {
                put("testRunId", daoContext.getColumnName("ID"));
                put("testRunTestIssueId", daoContext.getColumnName("TEST_ISSUE_ID"));
                put("testRunTable", daoContext.getTableName(TestRun.class));
                put("testRunTestVersion", daoContext.getColumnName("TEST_VERSION_ID"));
                put("as", daoContext.getAsKeyword());
                put("entityDatasetTable", daoContext.getTableName(EntityDatasetSize.class));
                put("entityDatasetEntityId", daoContext.getColumnName("ENTITY_ID"));
                put("entityDatasetEntityType", daoContext.getColumnName("PARAM_ENTITY_TYPE"));
                // Filters dataset rows owned by the test issue itself (type TEST), unlike the
                // TEST_TP rows used for plan test links.
                put("testParamEntityType", DatasetEntityType.TEST.name());
                put("inTestRunIds", daoContext.buildInClause("tr." + daoContext.getColumnName("ID"), testRunIds));
                put("testVersionTable", daoContext.getTableName(TestVersion.class));
                put("testVersionEntityId", daoContext.getColumnName("ENTITY_ID"));
                put("testVersionRank", daoContext.getColumnName("RANK"));
                put("testVersionId", daoContext.getColumnName("ID"));
            }
        };

        StringBuilder sb = new StringBuilder(StringSubstitutor.replace(query, queryParams, "{", "}"));
        // Child keys are TEST_RUN and parent keys are TEST with the version from the testVersionId
        // column.
        return daoContext.executeQuery(sb, set -> readDatasetRelations(DatasetEntityType.TEST_RUN, DatasetEntityType.TEST, set), new DatasetRelations());
    }

    /**
     * Relates each test plan test link to its target test issue when that test has a TEST dataset.
     * The parent key carries the ID of the test's default version, the one whose IS_DEFAULT column
     * equals true.
     */
    @Override
    public DatasetRelations getTestPlanTestDatasets(Set<Long> testPlanTestLinkIds) {
        if (CollectionUtils.isEmpty(testPlanTestLinkIds)) {
            return new DatasetRelations();
        }

        final String query = "SELECT tpt.{testPlanTestId}{as}child, tpt.{testPlanTestTargetIssue}{as}parent," +
                " tv.{testVersionId}{as}testVersionId" +
                " FROM {testPlanTestLinkTable}{as}tpt, {entityDatasetTable}{as}dataset, {testVersionTable}{as}tv" +
                " WHERE tpt.{testPlanTestTargetIssue} = dataset.{entityDatasetEntityId}" +
                " AND dataset.{entityDatasetEntityType} = '{testParamEntityType}'" +
                " AND tv.{testVersionEntityId} = tpt.{testPlanTestTargetIssue}" +
                " AND tv.{testVersionDefault} = {isDefaultValue}" +
                " AND {inTestPlanTestLinkIds}";

        Map<String, String> queryParams = new HashMap<String, String>() {{
            put("testPlanTestId", daoContext.getColumnName("ID"));
            put("as", daoContext.getAsKeyword());
            put("testPlanTestTargetIssue", daoContext.getColumnName("TARGET_ISSUE"));
            put("testPlanTestLinkTable", daoContext.getTableName(TestPlanTestLink.class));
            put("entityDatasetTable", daoContext.getTableName(EntityDatasetSize.class));
            put("testPlanTestTargetIssue", daoContext.getColumnName("TARGET_ISSUE"));
            put("entityDatasetEntityId", daoContext.getColumnName("ENTITY_ID"));
            put("entityDatasetEntityType", daoContext.getColumnName("PARAM_ENTITY_TYPE"));
            put("testParamEntityType", DatasetEntityType.TEST.name());
            put("testVersionTable", daoContext.getTableName(TestVersion.class));
            put("testVersionEntityId", daoContext.getColumnName("ENTITY_ID"));
            put("testVersionDefault", daoContext.getColumnName("IS_DEFAULT"));
            put("testVersionId", daoContext.getColumnName("ID"));
            put("inTestPlanTestLinkIds", daoContext.buildInClause("tpt." + daoContext.getColumnName("ID"), testPlanTestLinkIds));
            // The true literal is produced by DAOContext because boolean columns are written
            // differently across databases.
            put("isDefaultValue", daoContext.getBooleanValue(true));
        }};

        StringBuilder sb = new StringBuilder(StringSubstitutor.replace(query, queryParams, "{", "}"));

        return daoContext.executeQuery(sb, set -> readDatasetRelations(DatasetEntityType.TEST_TP, DatasetEntityType.TEST, set), new DatasetRelations());
    }

    /**
     * Returns the subset of testRunIds whose run reaches exactly one test plan test link. The path
     * goes from the run's test execution to its linked test plans, then to those plans' links
     * targeting the run's test. The join rows are grouped and counted per run. Example: a run
     * whose execution is linked to two plans that both contain its test produces two rows,
     * total_count 2, and is left out. A run with no match produces no group and is also left out.
     */
    private Set<Long> findSingleTestRunIds(Set<Long> testRunIds) {
        final String query = "SELECT c.{testRunId} FROM (" +
                "SELECT tr.{testRunId}, COUNT(tr.{testRunId}){as} total_count " +
                "FROM {testRunTable}{as}tr, {testPlanTestLinkTable}{as}tpt, {TestExecTestPlanLinkTable}{as}tetp " +
                "WHERE tr.{testRunTestExecId} = tetp.{testExecTestPlanSourceIssue} " +
                "AND tr.{testRunTestId} = tpt.{testPlanTestTargetIssue} " +
                "AND tetp.{testExecTestPlanTargetIssue} = tpt.{testPlanTestSourceIssue} " +
                "AND {inTestRunIds} " +
                "GROUP BY tr.{testRunId}" +
                "){as}c " +
                "WHERE c.total_count = 1";

        Map<String, String> queryParams = new HashMap<String, String>() {{
            put("testRunId", daoContext.getColumnName("ID"));
            put("as", daoContext.getAsKeyword());
            put("testRunTable", daoContext.getTableName(TestRun.class));
            put("testPlanTestLinkTable", daoContext.getTableName(TestPlanTestLink.class));
            put("TestExecTestPlanLinkTable", daoContext.getTableName(TETestPlanLink.class));
            put("testRunTestExecId", daoContext.getColumnName("TEST_EXEC_ISSUE"));
            put("testExecTestPlanSourceIssue", daoContext.getColumnName("SOURCE_ISSUE"));
            put("testRunTestId", daoContext.getColumnName("TEST_ISSUE_ID"));
            put("testPlanTestTargetIssue", daoContext.getColumnName("TARGET_ISSUE"));
            put("testExecTestPlanTargetIssue", daoContext.getColumnName("TARGET_ISSUE"));
            put("testPlanTestSourceIssue", daoContext.getColumnName("SOURCE_ISSUE"));
            put("inTestRunIds", daoContext.buildInClause("tr." + daoContext.getColumnName("ID"), testRunIds));
        }};

        StringBuilder sb = new StringBuilder(StringSubstitutor.replace(query, queryParams, "{", "}"));

        // An empty set is passed as the fallback result.
        return daoContext.executeQuery(sb, this::readTestRunIds, Collections.emptySet());
    }

    /**
     * Turns each row into one relation from a child key to a parent key. The child ID comes from
     * column "child" and the parent from "parent", tagged with the given entity types. On
     * SQLException the relations gathered so far are dropped and an empty DatasetRelations is
     * returned after logging.
     */
    private DatasetRelations readDatasetRelations(DatasetEntityType childEntity, DatasetEntityType parentEntity, ResultSet set) {
        DatasetRelations datasetRelation = new DatasetRelations();
        try {
            while (set.next()) {
                // The testVersionId column exists only in some of the queries.
                Long testVersionId = null;
                try {
                    // When the column is absent, getLong throws, the exception is ignored, and the
                    // version stays null. Per JDBC, a present column holding SQL NULL is read as 0
                    // instead.
                    testVersionId = set.getLong("testVersionId");
                } catch (Exception ignored) {
                }
                datasetRelation.addRelation(
                        DatasetKey.of(set.getLong("child"), childEntity),
                        DatasetKey.of(set.getLong("parent"), parentEntity, testVersionId)
                );
            }
        } catch (SQLException e) {
            logger.error("Error processing info about parent and child dataset entities", e);
            // Partial results are not returned, so callers either get every row's relation or
            // none.
            return new DatasetRelations();
        }

        return datasetRelation;
    }
}
