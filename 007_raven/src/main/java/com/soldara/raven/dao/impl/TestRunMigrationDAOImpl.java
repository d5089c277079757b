/*
 * Loads manual test runs and the data hanging off them (iterations, step mementos and results,
 * defects, attachments, time tracking, preconditions, example results, custom fields and call
 * mementos) as migration model objects. Most lookups are hand-built SQL: table and column names
 * come from DAOContext, and the query goes to daoContext.executeQuery with a reader callback and
 * an empty fallback. Readers walk the ResultSet, usually group rows by test run id, and on
 * SQLException log and fall back to an empty collection instead of throwing.
 * getUnarchivedTestRunIds selects run ids per project, and most other methods take batches of such
 * ids. Only getCustomFieldValues uses ActiveObjects queries.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Lists;
import com.soldara.raven.appmigration.model.CallStepInfo;
import com.soldara.raven.appmigration.model.ExampleRef;
import com.soldara.raven.appmigration.model.ExampleStepRecord;
import com.soldara.raven.appmigration.model.MigrationDatasetStats;
import com.soldara.raven.appmigration.model.MigrationDefect;
import com.soldara.raven.appmigration.model.MigrationIteration;
import com.soldara.raven.appmigration.model.MigrationTestExampleResult;
import com.soldara.raven.appmigration.model.MigrationTestMemento;
import com.soldara.raven.appmigration.model.MigrationTestRun;
import com.soldara.raven.appmigration.model.MigrationTestRunCustomField;
import com.soldara.raven.appmigration.model.MigrationTestRunResult;
import com.soldara.raven.appmigration.model.MigrationTestStepMemento;
import com.soldara.raven.appmigration.model.MigrationTestStepResult;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunPreConditionBean;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.ResultSetHelper;
import com.soldara.raven.dao.TestRunMigrationDAO;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TTWorklog;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TimeTracking;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.model.parameterizedtests.ParamMementoIteration;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.PlatformUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.attachment.AttachmentEntityType.TEST_EXAMPLE_STEP;
import static com.soldara.raven.attachment.AttachmentEntityType.TEST_RUN;
import static com.soldara.raven.attachment.AttachmentEntityType.TEST_RUN_RESULT;
import static com.soldara.raven.attachment.AttachmentEntityType.TEST_STEP;
import static com.soldara.raven.attachment.AttachmentEntityType.TEST_STEP_RESULT;
import static com.soldara.raven.util.ActiveObjectsUtil.generateInClauses;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.Comparator.comparing;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Holds no mutable state of its own: every method builds its SQL and its result containers locally
 * and only reads the three final collaborators.
 */
public class TestRunMigrationDAOImpl implements TestRunMigrationDAO {

    /**
     * Shared by every reader; SQL errors are logged here rather than propagated, so a failed query
     * shows up only in this log and as an empty result.
     */
    private static final Logger logger = LoggerFactory.getLogger(TestRunMigrationDAOImpl.class);

    /**
     * Resolves database-specific table and column names, builds IN clauses, supplies the alias
     * separator and runs each built query with a reader callback.
     */
    private final DAOContext daoContext;

    /**
     * Used only by queryUnarchivedTestRunIds to find the Test and Test Execution issue types;
     * safeGetIssueType returns an Optional, so a missing type narrows or empties the search rather
     * than failing.
     */
    private final RavenIssueTypeService issueTypeService;

    /**
     * Used only by getCustomFieldValues, the one lookup that goes through ActiveObjects queries
     * instead of raw SQL.
     */
    private final ActiveObjects activeObjects;

    public TestRunMigrationDAOImpl(DAOContext daoContext, RavenIssueTypeService issueTypeService,
                                   ActiveObjects activeObjects) {
        this.daoContext = daoContext;
        this.issueTypeService = issueTypeService;
        this.activeObjects = activeObjects;
    }

    /**
     * Decides once whether the archive filter applies (Jira 8.1 or later) and times the lookup for
     * debug logging. The projects set limits where the tests live, while projectId limits where
     * the executions live; a null or empty project set yields an empty set without querying.
     */
    @Override
    public Set<Long> getUnarchivedTestRunIds(Set<Project> projects, long projectId) {
        boolean supportsArchived = PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 1);

        // The elapsed time covers building the query, running it and reading the ids, and is
        // logged only at debug level.
        long start = System.currentTimeMillis();
        logger.debug("Started getting unarchived test runs with iteration for project: {}", projectId);
        Set<Long> testRunIds = queryUnarchivedTestRunIds(projects, projectId, supportsArchived);

        long elapsedTime = System.currentTimeMillis() - start;

        logger.debug("Getting test runs for project {} took: {} ms", projectId, elapsedTime);
        return testRunIds;
    }

    /**
     * Selects runs whose test memento is MANUAL and which have at least one iteration row, joining
     * each run to its test issue t, its execution issue te and its memento tm in the WHERE clause.
     * Returns an empty set without querying when projects is empty, when the Test issue type is
     * not found, or when neither the standard nor the sub-task execution type is found.
     */
    private Set<Long> queryUnarchivedTestRunIds(Set<Project> projects, long projectId, boolean supportsArchived) {
        if (CollectionUtils.isEmpty(projects)) {
            return Collections.emptySet();
        }

        // Keeps whichever of the two execution issue types exist; if only the sub-task type is
        // configured, the IN list built below holds just that one id.
        List<String> testExecutionIssueTypeIds = Stream
                .of(
                        issueTypeService.safeGetIssueType(RavenIssueType.TESTEXECUTION),
                        issueTypeService.safeGetIssueType(RavenIssueType.SUBTASKTESTEXECUTION))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(IssueConstant::getId)
                .collect(Collectors.toList());

        Optional<IssueType> testIssueTypeOpt = issueTypeService.safeGetIssueType(RavenIssueType.TEST);

        if (!testIssueTypeOpt.isPresent() || testExecutionIssueTypeIds.isEmpty()) {
            return Collections.emptySet();
        }

        // Quotes each type id and wraps the list in parentheses, e.g. ids 10 and 11 become
        // ('10','11'); the list cannot be empty here because of the check above.
        String testExecutionIssueTypeIdStr = testExecutionIssueTypeIds.stream()
                .map(id -> "'" + id + "'")
                .collect(Collectors.joining(",", "(", ")"));

        // Project ids are quoted the same way before buildInClause turns them into the condition
        // on t's project column.
        List<String> quotedProjectIds = quotedProjectIds(projects);

        String testRunTableName = daoContext.getTableName(TestRun.class);
        String testRunIterationTableName = daoContext.getTableName(TestRunIteration.class);
        // ID resolves to the same physical name for the run and the memento table; only the tr and
        // tm prefixes in the query keep them apart.
        String testRunIdColumnName = daoContext.getColumnName("ID");
        String testRunTestIdColumnName = daoContext.getColumnName("TEST_ISSUE_ID");
        String testRunTestExecIssueColumnName = daoContext.getColumnName("TEST_EXEC_ISSUE");
        String testMementoIdColumnName = daoContext.getColumnName("ID");
        // ARCHIVED is resolved as a Jira column because the flag is read from the jiraissue rows t
        // and te, not from the run table.
        String testRunArchivedColumnName = daoContext.getJiraColumnName("ARCHIVED");
        String jiraIssueIdColumnName = daoContext.getColumnName("id");
        String jiraIssueTypeIdColumnName = daoContext.getColumnName("issuetype");
        String AS = daoContext.getAliasSeparator();
        String jiraIssueProjectColumnName = daoContext.getColumnName("project");

        // t must be a Test in one of the given projects and te an execution in projectId; the
        // EXISTS subquery keeps only runs with at least one TestRunIteration row, so runs without
        // iterations never appear.
        StringBuilder extendedQuery = new StringBuilder()
                .append("SELECT tr.").append(testRunIdColumnName)
                .append(" FROM ").append(testRunTableName).append(AS).append(" tr, ")
                .append(daoContext.getJiraTableName("jiraissue")).append(AS).append(" te, ")
                .append(daoContext.getJiraTableName("jiraissue")).append(AS).append(" t, ")
                .append(daoContext.getTableName(TestMemento.class)).append(AS).append(" tm")
                .append(" WHERE t.").append(jiraIssueIdColumnName).append(" = tr.").append(testRunTestIdColumnName)
                .append(" AND te.").append(jiraIssueIdColumnName).append(" = tr.").append(testRunTestExecIssueColumnName)
                .append(" AND tr.").append(daoContext.getColumnName("TEST_MEMENTO_ID")).append(" = tm.").append(testMementoIdColumnName)
                .append(" AND tm.").append(daoContext.getColumnName("TYPE")).append(" = '").append(TestType.MANUAL.getValue()).append("'")
                .append(" AND ").append(daoContext.buildInClause("t." + jiraIssueProjectColumnName, quotedProjectIds))
                .append(" AND t.").append(jiraIssueTypeIdColumnName).append(" = '").append(testIssueTypeOpt.get().getId()).append("'")
                .append(" AND ").append("te." + jiraIssueProjectColumnName + " = '" + projectId + "'")
                .append(" AND te.").append(jiraIssueTypeIdColumnName).append(" IN ").append(testExecutionIssueTypeIdStr)
                .append(" AND EXISTS (SELECT 1 FROM ").append(testRunIterationTableName)
                .append(" tri").append(" WHERE tri.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(" = tr.").append(testRunIdColumnName).append(")");

        // Both the test and the execution issue must be unarchived; a NULL ARCHIVED value counts
        // as unarchived, so issues that were never flagged still pass.
        if (supportsArchived) {
            extendedQuery.append(" AND (t.").append(testRunArchivedColumnName)
                    .append(" = 'N' OR t.").append(testRunArchivedColumnName).append(" IS NULL)")
                    .append(" AND (te.").append(testRunArchivedColumnName)
                    .append(" = 'N' OR te.").append(testRunArchivedColumnName).append(" IS NULL)");
        }

        // readTestRunIds fills a HashSet, so any repeated run id from the joins collapses to one
        // entry.
        return daoContext.executeQuery(extendedQuery, this::readTestRunIds, Collections.emptySet());
    }

    /**
     * Reads the ID column as an int and widens it to long; on SQLException it logs and returns an
     * empty set, dropping any ids already read.
     */
    private Set<Long> readTestRunIds(final ResultSet rs) {
        try {
            final Set<Long> ids = new HashSet<>();
            while (rs.next()) {
                ids.add((long) rs.getInt("ID"));
            }
            return ids;
        } catch (SQLException e) {
            logger.error("Error fetching test run count for tests", e);
            return emptySet();
        }
    }

    /**
     * Maps each project to its id wrapped in single quotes, e.g. project 10000 becomes '10000',
     * keeping the iteration order of the input.
     */
    private List<String> quotedProjectIds(final Collection<Project> projects) {
        return projects.stream()
                .map(Project::getId)
                .map(id -> "'" + id + "'")
                .collect(Collectors.toList());
    }

    /**
     * Loads every iteration row of the given runs with SELECT * and groups them by run id; runs
     * with no iterations are absent from the map rather than mapped to an empty list. Null or
     * empty input returns an empty map without querying.
     */
    @Override
    public Map<Integer, List<MigrationIteration>> getIterationsByTestRun(List<Integer> testRuns) {

        if (CollectionUtils.isEmpty(testRuns)) {
            return emptyMap();
        }

        String testRunIterationTableName = daoContext.getTableName(TestRunIteration.class);
        String testRunIdColumnName = daoContext.getColumnName("TEST_RUN_ID");
        String AS = daoContext.getAliasSeparator();

        StringBuilder iterationQuery = new StringBuilder()
                .append("SELECT *")
                .append(" FROM ").append(testRunIterationTableName).append(AS).append(" tri ")
                .append(" WHERE ").append(daoContext.buildInClause("tri." + testRunIdColumnName, testRuns));

        return daoContext.executeQuery(iterationQuery, this::readIterations, emptyMap());
    }

    /**
     * Builds one MigrationIteration per row from ID, TEST_RUN_ID, RANK and STATUS; a SQLException
     * anywhere in the loop turns the whole result into an empty map.
     */
    private Map<Integer, List<MigrationIteration>> readIterations(final ResultSet rs) {
        try {
            final List<MigrationIteration> iterations = new ArrayList<>();
            while (rs.next()) {
                iterations.add(new MigrationIteration.Builder()
                        .id(rs.getLong("ID"))
                        .testRunId(rs.getInt("TEST_RUN_ID"))
                        .rank(rs.getInt("RANK"))
                        .status(rs.getInt("STATUS"))
                        .build()
                );
            }
            // Each run's list is sorted by rank ascending, e.g. iterations read with ranks 2, 0, 1
            // come out as 0, 1, 2.
            return iterations.stream()
                    .collect(
                            Collectors.groupingBy(MigrationIteration::getTestRunId, Collectors.collectingAndThen(
                                    Collectors.toList(), (List<MigrationIteration> list) -> {
                                        list.sort(comparing(MigrationIteration::getRank));
                                        return list;
                                    }
                                )
                            ));
        } catch (SQLException e) {
            logger.error("Error fetching iterations for migration", e);
            return emptyMap();
        }
    }

    /**
     * The result is keyed by step result id, not by run id: defects linked to a run but not to a
     * step are excluded by the IS NOT NULL condition, and the inner join with the issue table
     * drops links whose defect issue row is absent.
     */
    @Override
    public Map<Integer, List<Long>> getDefectIdsByTestRun(List<Integer> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return Collections.emptyMap();
        }

        String defectTableName = daoContext.getTableName(TestRunDefect.class);
        String jiraIssueTableName = daoContext.getIssueTableName();
        String testRunIdColumnName = daoContext.getColumnName("TEST_RUN_ID");
        String defectIssueColumnName = daoContext.getColumnName("DEFECT_ISSUE");
        String stepResultIdColumnName = daoContext.getColumnName("TEST_STEP_RESULT_ID");
        String jiraIssueIdColumnName = "id";
        String testRunTableArchivedColumnName = daoContext.getJiraColumnName("ARCHIVED");
        String AS = daoContext.getAliasSeparator();

        StringBuilder defectQuery = new StringBuilder()
                .append("SELECT trd.").append(defectIssueColumnName).append(" , trd.")
                .append(stepResultIdColumnName)
                .append(" FROM ").append(defectTableName).append(AS).append(" trd ")
                .append(" JOIN ").append(jiraIssueTableName).append(AS).append(" ji")
                .append(" ON trd.").append(defectIssueColumnName)
                .append(" = ji.").append(jiraIssueIdColumnName)
                .append(" WHERE ").append(daoContext.buildInClause("trd." + testRunIdColumnName, testRunIds))
                .append(" AND trd.").append(stepResultIdColumnName).append(" IS NOT NULL");

        // On Jira 8.1 or later archived defect issues are left out; NULL ARCHIVED counts as not
        // archived.
        if (PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 1)) {
            defectQuery.append(" AND (ji.")
                    .append(testRunTableArchivedColumnName).append(" = 'N'")
                    .append(" OR ji.").append(testRunTableArchivedColumnName).append(" IS NULL")
                    .append(")");
        }

        return daoContext.executeQuery(defectQuery, this::readDefectIds, Collections.emptyMap());
    }

    /**
     * Appends each defect issue id to the list of its TEST_STEP_RESULT_ID, so a step result with
     * defects 500 and 501 maps to [500, 501]; a repeated row adds the same id again because lists
     * keep duplicates.
     */
    private Map<Integer, List<Long>> readDefectIds(final ResultSet rs) {
        try {
            final Map<Integer, List<Long>> defectIdsByStepResult = new HashMap<>();
            while (rs.next()) {
                int testStepResultId = rs.getInt("TEST_STEP_RESULT_ID");
                long defectIssueId = rs.getLong("DEFECT_ISSUE");

                List<Long> defectIds = defectIdsByStepResult
                        .computeIfAbsent(testStepResultId,
                                (Integer integer) -> new ArrayList<>());
                defectIds.add(defectIssueId);
            }
            return defectIdsByStepResult;
        } catch (SQLException e) {
            logger.error("Error fetching defects for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Fetches attachments of type TEST_STEP_RESULT whose ISSUE_ID is among the given ids and
     * groups them by ENTITY_ID. TYPE is compared with the enum ordinal, so the stored numbers
     * depend on the declaration order of the AttachmentEntityType constants.
     */
    @Override
    public Map<Integer, List<AttachmentBean>> getStepResultAttachments(Collection<Long> stepResultsIssueIds) {
        if (CollectionUtils.isEmpty(stepResultsIssueIds)) {
            return Collections.emptyMap();
        }

        String attachmentTableName = daoContext.getTableName(Attachment.class);
        String issueIdColumnName = daoContext.getColumnName("ISSUE_ID");
        String AS = daoContext.getAliasSeparator();

        StringBuilder attachmentQuery = new StringBuilder()
                .append("SELECT att.").append(daoContext.getColumnName("ID"))
                .append(", att.").append(daoContext.getColumnName("CREATED"))
                .append(", att.").append(daoContext.getColumnName("FILE_NAME"))
                .append(", att.").append(daoContext.getColumnName("FILE_SIZE"))
                .append(", att.").append(daoContext.getColumnName("ENTITY_ID"))
                .append(" FROM ").append(attachmentTableName).append(AS).append(" att ")
                .append(" WHERE ").append(daoContext.getColumnName("TYPE")).append(" = ").append(TEST_STEP_RESULT.ordinal())
                .append(" AND ").append(daoContext.buildInClause("att." + issueIdColumnName, stepResultsIssueIds));

        return daoContext.executeQuery(attachmentQuery, this::readAttachments, Collections.emptyMap());
    }

    /**
     * Reads id, file name, size and created date per row; the MIME type is not read here, unlike
     * readAttachmentsByType. The map key is the attachment's ENTITY_ID, not the ISSUE_ID the query
     * filtered on.
     */
    private Map<Integer, List<AttachmentBean>> readAttachments(final ResultSet rs) {
        try {
            final Map<Integer, List<AttachmentBean>> attachmentsByStepResult = new HashMap<>();
            while (rs.next()) {
                AttachmentBean attachment = AttachmentBean
                        .builder()
                        .id(rs.getInt("ID"))
                        .fileName(rs.getString("FILE_NAME"))
                        .fileSize(rs.getLong("FILE_SIZE"))
                        .createdDate(toDate(rs.getTimestamp("CREATED")))
                        .build();

                List<AttachmentBean> attachments = attachmentsByStepResult
                        .computeIfAbsent(rs.getInt("ENTITY_ID"),
                                (Integer integer) -> new ArrayList<>());
                attachments.add(attachment);
            }
            return attachmentsByStepResult;
        } catch (SQLException e) {
            logger.error("Error fetching attachments for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Converts a JDBC timestamp to a plain Date, passing SQL NULL through as null instead of
     * throwing.
     */
    private Date toDate(Timestamp timestamp) {
        return ofNullable(timestamp)
                .map(Timestamp::getTime)
                .map(Date::new)
                .orElse(null);
    }

    /**
     * Returns the timestamp as epoch milliseconds, or null for SQL NULL, which is how unset start,
     * finish and creation dates reach MigrationTestRun.
     */
    private Long toMillis(Timestamp timestamp) {
        return ofNullable(timestamp)
                .map(Timestamp::getTime)
                .orElse(null);
    }

    /**
     * Loads the step snapshots of the given runs without custom field values and groups them by
     * run, ordered by INDEX; only the columns that buildStepMementos reads with readValue false
     * are selected.
     */
    @Override
    public Map<Integer, List<MigrationTestStepMemento>> getStepMementosByTestRun(List<Integer> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return Collections.emptyMap();
        }
        String testStepMementoTableName = daoContext.getTableName(TestStepMemento.class);
        String AS = daoContext.getAliasSeparator();

        StringBuilder result = new StringBuilder()
                .append("SELECT tsm.").append(daoContext.getColumnName("ID"))
                .append(", tsm.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", tsm.").append(daoContext.getColumnName("INDEX"))
                .append(", tsm.").append(daoContext.getColumnName("TEST_STEP_ID"))
                .append(", tsm.").append(daoContext.getColumnName("TEST_CALL_MEMENTO_ID"))
                .append(", tsm.").append(daoContext.getColumnName("STEP"))
                .append(", tsm.").append(daoContext.getColumnName("DATA"))
                .append(", tsm.").append(daoContext.getColumnName("EXPECTED_RESULT"))
                .append(" FROM ").append(testStepMementoTableName).append(AS).append(" tsm ")
                .append(" WHERE ").append(daoContext.buildInClause("tsm."
                        + daoContext.getColumnName("TEST_RUN_ID"), testRunIds));

        return daoContext.executeQuery(result, this::readStepMementos, emptyMap());
    }

    /**
     * Used only with queries that also select cfm.VALUE; reading VALUE from a result set without
     * that column would raise SQLException and empty the whole result.
     */
    private Map<Integer, List<MigrationTestStepMemento>> readStepMementosWithValues(final ResultSet rs) {
        return buildStepMementos(rs, true);
    }

    /**
     * Counterpart for queries without a VALUE column; the mementos it builds leave value unset.
     */
    private Map<Integer, List<MigrationTestStepMemento>> readStepMementos(final ResultSet rs) {
        return buildStepMementos(rs, false);
    }

    /**
     * Turns each row into a MigrationTestStepMemento, reading the call memento and test step ids
     * as nullable so NULL stays null instead of becoming 0. Rows are grouped by run and each group
     * sorted by INDEX; with a custom field join one memento yields several entries of equal index,
     * one per value, and the sort keeps them next to each other.
     */
    private Map<Integer, List<MigrationTestStepMemento>> buildStepMementos(final ResultSet rs, boolean readValue) {
        try {
            final List<MigrationTestStepMemento> stepMementos = new ArrayList<>();
            while (rs.next()) {
                MigrationTestStepMemento.Builder testStepMementoBuilder = new MigrationTestStepMemento.Builder()
                        .id(rs.getInt("ID"))
                        .testRunId(rs.getInt("TEST_RUN_ID"))
                        .index(rs.getInt("INDEX"))
                        .testCallMementoId(ResultSetHelper.getNullableLong(rs, "TEST_CALL_MEMENTO_ID"))
                        .testStepId(ResultSetHelper.getNullableInteger(rs, "TEST_STEP_ID"))
                        .step(rs.getString("STEP"))
                        .data(rs.getString("DATA"))
                        .expectedResult(rs.getString("EXPECTED_RESULT"));

                if (readValue) {
                    testStepMementoBuilder.value(rs.getString("VALUE"));
                }

                stepMementos.add(testStepMementoBuilder.build());
            }
            return stepMementos
                    .stream()
                    .collect(
                            Collectors.groupingBy(MigrationTestStepMemento::getTestRunId, Collectors.collectingAndThen(
                                    Collectors.toList(), (List<MigrationTestStepMemento> list) -> {
                                        list.sort(comparing(MigrationTestStepMemento::getIndex));
                                        return list;
                                    }
                                )
                            ));
        } catch (SQLException e) {
            logger.error("Error fetching step mementos for migration", e);
            return emptyMap();
        }
    }

    /**
     * Despite its name, groups by iteration: the outer key is TEST_RUN_ITERATION_ID and the inner
     * key the step memento id, covering every step result of the given runs.
     */
    @Override
    public Map<Long, Map<Integer, MigrationTestStepResult>> getStepResultsGroupedByRun(List<Integer> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return Collections.emptyMap();
        }
        String testStepResultTableName = daoContext.getTableName(TestStepResult.class);
        String AS = daoContext.getAliasSeparator();

        StringBuilder querySQL = new StringBuilder()
                .append("SELECT tsr.").append(daoContext.getColumnName("ID"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_STEP_ID"))
                .append(", tsr.").append(daoContext.getColumnName("COMMENT"))
                .append(", tsr.").append(daoContext.getColumnName("STATUS"))
                .append(", tsr.").append(daoContext.getColumnName("ACTUAL_RESULT"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_RUN_ITERATION_ID"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_STEP_MEMENTO_ID"))
                .append(" FROM ").append(testStepResultTableName).append(AS).append(" tsr ")
                .append(" WHERE ").append(daoContext.buildInClause("tsr." + daoContext.getColumnName("TEST_RUN_ID"), testRunIds));

        return daoContext.executeQuery(querySQL, this::groupStepResults, emptyMap());
    }

    /**
     * Results outside any iteration share outer key 0, because the iteration id is read with
     * getInt and SQL NULL reads as 0. Within one iteration, Collectors.toMap without a merge
     * function throws IllegalStateException if two results carry the same step memento id.
     */
    private Map<Long, Map<Integer, MigrationTestStepResult>> groupStepResults(final ResultSet rs) {
        return readStepResults(rs)
                .stream()
                .collect(Collectors.groupingBy(MigrationTestStepResult::getTestRunIterationId,
                        toMap(MigrationTestStepResult::getTestStepMementoId, m -> m)));
    }

    /**
     * Shared by both step result lookups; TEST_STEP_ID stays nullable while the iteration id is
     * widened from int to long. On SQLException it logs and returns an empty list, so callers see
     * no results at all.
     */
    private List<MigrationTestStepResult> readStepResults(final ResultSet rs) {
        try {
            final List<MigrationTestStepResult> result = new ArrayList<>();
            while (rs.next()) {
                result.add(new MigrationTestStepResult.Builder()
                        .id(rs.getInt("ID"))
                        .testRunId(rs.getInt("TEST_RUN_ID"))
                        .testStepId(ResultSetHelper.getNullableInteger(rs, "TEST_STEP_ID"))
                        .comment(rs.getString("COMMENT"))
                        .status(rs.getInt("STATUS"))
                        .actualResult(rs.getString("ACTUAL_RESULT"))
                        .testRunIterationId((long) rs.getInt("TEST_RUN_ITERATION_ID"))
                        .testStepMementoId(rs.getInt("TEST_STEP_MEMENTO_ID"))
                        .build()
                );
            }
            return result;
        } catch (SQLException e) {
            logger.error("Error fetching step mementos for migration", e);
            return Collections.emptyList();
        }
    }

    /**
     * Loads run rows with the execution issue's creation date, the test issue's project and,
     * through a LEFT JOIN, the test memento, so runs without a memento still appear. The inner
     * joins drop runs whose test or execution issue row is missing; aliases separate columns
     * present on several tables, such as ID and the dates.
     */
    @Override
    public Map<Integer, MigrationTestRun> getTestRuns(List<Integer> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return Collections.emptyMap();
        }
        String testRunTableName = daoContext.getTableName(TestRun.class);
        String testMementoTableName = daoContext.getTableName(TestMemento.class);
        String AS = daoContext.getAliasSeparator();
        String testRunIdColumnName = daoContext.getColumnName("ID");
        String testMementoIdColumnName = daoContext.getColumnName("ID");

        StringBuilder result = new StringBuilder()
                .append("SELECT tr.").append(testRunIdColumnName).append(AS)
                .append("testRunId").append(", tr.")
                .append(daoContext.getColumnName("TEST_ISSUE_ID"))
                .append(", tr.").append(daoContext.getColumnName("TEST_EXEC_ISSUE"))
                .append(", tr.").append(daoContext.getColumnName("COMMENT"))
                .append(", tr.").append(daoContext.getColumnName("ASSIGNEE"))
                .append(", tr.").append(daoContext.getColumnName("USER"))
                .append(", tr.").append(daoContext.getColumnName("RANK"))
                .append(", tr.").append(daoContext.getColumnName("ARCHIVED"))
                .append(", tr.").append(daoContext.getColumnName("CREATED_DATE")).append(AS)
                .append("testRunCreated").append(", tr.")
                .append(daoContext.getColumnName("FINISH_DATE")).append(AS)
                .append("testRunFinishDate").append(", tr.")
                .append(daoContext.getColumnName("START_DATE")).append(AS)
                .append("testRunStartDate").append(", tr.")
                .append(daoContext.getColumnName("STATUS"))
                .append(", tr.").append(daoContext.getColumnName("TEST_VERSION_ID"))
                .append(", tm.").append(testMementoIdColumnName).append(AS)
                .append("testMementoId").append(", tm.")
                .append(daoContext.getColumnName("TYPE"))
                .append(", tm.").append(daoContext.getColumnName("CUCUMBER_STEPS"))
                .append(", tm.").append(daoContext.getColumnName("CUCUMBER_TYPE"))
                .append(", tm.").append(daoContext.getColumnName("GENERIC_PATH"))
                .append(", te.").append(daoContext.getJiraColumnName("CREATED")).append(AS)
                .append("teCreatedDate").append(", t.")
                .append(daoContext.getJiraColumnName("project")).append(AS).append("tProject")
                .append(" FROM ").append(testRunTableName).append(AS).append("tr")
                .append(" JOIN ").append(daoContext.getIssueTableName()).append(AS).append("te")
                .append(" ON te.").append(daoContext.getJiraColumnName("id"))
                .append(" = tr.").append(daoContext.getColumnName("TEST_EXEC_ISSUE"))
                .append(" JOIN ").append(daoContext.getIssueTableName()).append(AS).append("t")
                .append(" ON t.").append(daoContext.getJiraColumnName("id"))
                .append(" = tr.").append(daoContext.getColumnName("TEST_ISSUE_ID"))
                .append(" LEFT JOIN ").append(testMementoTableName).append(AS).append("tm")
                .append(" ON tr. ").append(daoContext.getColumnName("TEST_MEMENTO_ID"))
                .append(" = tm.").append(testMementoIdColumnName)
                .append(" WHERE ").append(daoContext.buildInClause("tr." + testRunIdColumnName, testRunIds));

        return daoContext.executeQuery(result, this::readTestRuns, emptyMap());
    }

    /**
     * Maps each row to a MigrationTestRun indexed by run id; dates go through toMillis and
     * TEST_VERSION_ID stays nullable. Collectors.toMap throws IllegalStateException if the same
     * run id is read twice.
     */
    private Map<Integer, MigrationTestRun> readTestRuns(final ResultSet rs) {
        try {
            final List<MigrationTestRun> testRuns = new ArrayList<>();
            while (rs.next()) {
                testRuns.add(new MigrationTestRun(
                        rs.getInt("testRunId"),
                        rs.getLong("TEST_EXEC_ISSUE"),
                        toMillis(rs.getTimestamp("teCreatedDate")),
                        rs.getLong("TEST_ISSUE_ID"),
                        rs.getLong("tProject"),
                        readTestMemento(rs),
                        rs.getInt("RANK"),
                        rs.getInt("STATUS"),
                        rs.getString("USER"),
                        rs.getString("ASSIGNEE"),
                        toMillis(rs.getTimestamp("testRunStartDate")),
                        toMillis(rs.getTimestamp("testRunFinishDate")),
                        toMillis(rs.getTimestamp("testRunCreated")),
                        rs.getString("COMMENT"),
                        rs.getString("ARCHIVED"),
                        ResultSetHelper.getNullableInteger(rs, "TEST_VERSION_ID")
                ));
            }
            return testRuns
                    .stream()
                    .collect(toMap(MigrationTestRun::getId, o -> o));
        } catch (SQLException e) {
            logger.error("Error fetching test runs for migration", e);
            return emptyMap();
        }
    }

    /**
     * A NULL testMementoId means the LEFT JOIN found no memento, so null is returned and the other
     * tm columns are not read.
     */
    private MigrationTestMemento readTestMemento(final ResultSet rs) throws SQLException {
        Integer id = ResultSetHelper.getNullableInteger(rs, "testMementoId");
        if (id == null) {
            return null;
        }
        String cucumberType = toCucumberTypeName(rs.getString("CUCUMBER_TYPE"));
        return MigrationTestMemento.of(id, cucumberType, rs.getString("CUCUMBER_STEPS"),
                rs.getString("GENERIC_PATH"), rs.getString("TYPE"));
    }

    /**
     * Maps the stored ScenarioType constant name to its label, with null or empty giving an empty
     * string. Enum.valueOf throws IllegalArgumentException for a name matching no constant; that
     * is not an SQLException, so readTestRuns does not catch it.
     */
    private String toCucumberTypeName(final String cucumberType) {
        return ofNullable(cucumberType)
                .filter(StringUtils::isNotEmpty)
                .map(ScenarioType::valueOf)
                .map(this::cucumberTypeLabel)
                .orElse("");
    }

    /**
     * Treats the label Unknown as no type, so it is exported as an empty string just like a
     * missing value.
     */
    private String cucumberTypeLabel(ScenarioType cucumberType) {
        return "Unknown".equals(cucumberType.getLabel()) ? "" : cucumberType.getLabel();
    }

    /**
     * Returns per run its time tracking id, start date and elapsed time plus the ids of every
     * worklog on that tracking. The inner join skips runs without a time tracking, and the LEFT
     * JOIN yields one row per worklog, or a single row with NULL WORK_LOG_ID when there is none.
     */
    @Override
    public Map<Integer, CallStepInfo> getTimeTrackings(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return Collections.emptyMap();
        }
        String testRunTableName = daoContext.getTableName(TestRun.class);
        String timeTrackingTableName = daoContext.getTableName(TimeTracking.class);
        String worklogTableName = daoContext.getTableName(TTWorklog.class);
        String AS = daoContext.getAliasSeparator();
        String testRunIdColumnName = daoContext.getColumnName("ID");
        String timeTrackingIdColumnName = daoContext.getColumnName("ID");

        StringBuilder timeTrackingQuery = new StringBuilder()
                .append("SELECT tr.").append(testRunIdColumnName).append(AS).append("testRunId")
                .append(", tt.").append(timeTrackingIdColumnName).append(AS).append("timeTrackingId")
                .append(", tt.").append(daoContext.getColumnName("START_DATE"))
                .append(", tt.").append(daoContext.getColumnName("ELAPSED_TIME"))
                .append(", tw.").append(daoContext.getColumnName("WORK_LOG_ID"))
                .append(" FROM ").append(testRunTableName).append(AS).append("tr")
                .append(" JOIN ").append(timeTrackingTableName).append(AS).append("tt")
                .append(" ON tr. ").append(daoContext.getColumnName("TIME_TRACKING_ID"))
                .append(" = tt.").append(timeTrackingIdColumnName)
                .append(" LEFT JOIN ").append(worklogTableName).append(AS).append("tw")
                .append(" ON tw.").append(daoContext.getColumnName("TIME_TRACKING_ID"))
                .append(" = tt.").append(timeTrackingIdColumnName)
                .append(" WHERE ")
                .append(daoContext.buildInClause("tr." + testRunIdColumnName, testRunIds));

        return daoContext.executeQuery(timeTrackingQuery, this::readTimeTrackings, Collections.emptyMap());
    }

    /**
     * Folds the per-worklog rows into one CallStepInfo per run. E.g. run 7 with tracking 3 and
     * worklogs 40 and 41 arrives as two rows: the first creates a CallStepInfo for tracking 3
     * holding 40, the second finds the same tracking and adds 41. START_DATE and ELAPSED_TIME are
     * read with getLong, so NULL becomes 0.
     */
    private Map<Integer, CallStepInfo> readTimeTrackings(final ResultSet rs) {
        try {
            final Map<Integer, CallStepInfo> callStepMap = new HashMap<>();
            while (rs.next()) {
                int testRunId = rs.getInt("testRunId");
                Integer timeTrackingId = ResultSetHelper.getNullableInteger(rs, "timeTrackingId");

                if (timeTrackingId == null) {
                    continue;
                }

                CallStepInfo stepInfo = callStepMap.get(testRunId);
                Long workLogId = ResultSetHelper.getNullableLong(rs, "WORK_LOG_ID");

                // One row per worklog: later rows of the same time tracking only add their worklog
                if (stepInfo != null && stepInfo.getTimeTrackingId() == timeTrackingId && workLogId != null) {
                    stepInfo.addWorklogId(workLogId);
                } else if (stepInfo != null && stepInfo.getTimeTrackingId() != timeTrackingId) {
                    // The CallStepInfo already stored for the run is kept; the row with the other
                    // tracking id is only logged.
                    logger.error("The same time tracking can not belong to different test runs");
                } else {
                    // Reached for the first row of a run, and also when a row repeats the stored
                    // tracking with a NULL worklog id, in which case the entry is replaced by a
                    // fresh one.
                    CallStepInfo callStepInfo = new CallStepInfo(timeTrackingId,
                            rs.getLong("START_DATE"),
                            rs.getLong("ELAPSED_TIME"));
                    if (workLogId != null) {
                        callStepInfo.addWorklogId(workLogId);
                    }
                    callStepMap.put(testRunId, callStepInfo);
                }
            }
            return callStepMap;
        } catch (SQLException e) {
            logger.error("Error fetching test runs time tracking for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Counts per run the distinct iterations and the parameter value rows joined to them. The LEFT
     * JOIN keeps iterations without parameters, and COUNT on the pmi column skips their NULLs, so
     * such iterations add to iteration_count only. Runs with no iteration rows do not appear in
     * the result.
     */
    @Override
    public Map<Integer, MigrationDatasetStats> getIterationStatistics(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) return emptyMap();

        String testRunIterationTableName = daoContext.getTableName(TestRunIteration.class);
        String parameterValueTableName = daoContext.getTableName(ParamMementoIteration.class);
        String AS = daoContext.getAliasSeparator();
        String testRunIterationTestRunIdColumnName = daoContext.getColumnName("TEST_RUN_ID");
        String testRunIterationIdColumnName = daoContext.getColumnName("ID");
        String parameterValueIdColumnName = daoContext.getColumnName("ID");

        StringBuilder sql = new StringBuilder()
                .append("SELECT tri.").append(testRunIterationTestRunIdColumnName).append(AS).append("testRunId")
                .append(", COUNT(DISTINCT tri.").append(testRunIterationIdColumnName).append(")").append(AS).append("iteration_count")
                .append(", COUNT(pmi.").append(parameterValueIdColumnName).append(")").append(AS).append("parameter_count")
                .append(" FROM ").append(testRunIterationTableName).append(AS).append("tri")
                .append(" LEFT JOIN ").append(parameterValueTableName).append(AS).append("pmi")
                .append(" ON tri. ").append(testRunIterationIdColumnName)
                .append(" = pmi.").append(daoContext.getColumnName("ITERATION_ID"))
                .append(" WHERE ").append(daoContext.buildInClause("tri." + testRunIterationTestRunIdColumnName, testRunIds))
                .append(" GROUP BY tri.").append(testRunIterationTestRunIdColumnName);

        return daoContext.executeQuery(sql, this::readIterationStatistics, new HashMap<>());
    }

    /**
     * Derives parameters per iteration by integer division: 3 iterations with 12 parameter rows
     * give 4, while 3 with 5 give 1, the remainder being dropped. iteration_count is at least 1 in
     * every returned group, because each group is formed from at least one iteration row.
     */
    private Map<Integer, MigrationDatasetStats> readIterationStatistics(final ResultSet rs) {
        final Map<Integer, MigrationDatasetStats> statsMap = new HashMap<>();
        try {
            while (rs.next()) {
                int testRunId = rs.getInt("testRunId");
                int iterationCount = rs.getInt("iteration_count");
                int totalParameters = rs.getInt("parameter_count");
                int parametersPerIteration = totalParameters / iterationCount;

                statsMap.put(testRunId, new MigrationDatasetStats(iterationCount, parametersPerIteration));
            }
            return statsMap;
        } catch (SQLException e) {
            logger.error("Error fetching dataset statistics for migration", e);
            return new HashMap<>();
        }
    }

    /**
     * Fetches attachments for two id sets in one query and returns them bucketed by attachment
     * type ordinal, then by ENTITY_ID. The query runs when either set is non-empty; both sets are
     * dereferenced, so neither may be null.
     */
    @Override
    public Map<Integer, Map<Integer, List<AttachmentBean>>> getAttachmentsByEntityType(
            Collection<Long> stepResultsIssueIds,
            Collection<Long> testRunIssueIds) {
        if (stepResultsIssueIds.isEmpty() && testRunIssueIds.isEmpty()) {
            return Collections.emptyMap();
        }

        String attachmentTableName = daoContext.getTableName(Attachment.class);
        String AS = daoContext.getAliasSeparator();

        StringBuilder attachmentQuery = new StringBuilder()
                .append("SELECT att.").append(daoContext.getColumnName("ID"))
                .append(", att.").append(daoContext.getColumnName("CREATED"))
                .append(", att.").append(daoContext.getColumnName("FILE_NAME"))
                .append(", att.").append(daoContext.getColumnName("FILE_SIZE"))
                .append(", att.").append(daoContext.getColumnName("ENTITY_ID"))
                .append(", att.").append(daoContext.getColumnName("TYPE"))
                .append(", att.").append(daoContext.getColumnName("MIME_TYPE"))
                .append(" FROM ").append(attachmentTableName).append(AS).append("att")
                .append(" WHERE ")
                .append(buildAttachmentFilter(stepResultsIssueIds, testRunIssueIds));

        return daoContext.executeQuery(attachmentQuery, this::readAttachmentsByType, Collections.emptyMap());
    }

    /**
     * Pairs stepResultsIssueIds with types TEST_RUN, TEST_RUN_RESULT, TEST_EXAMPLE_STEP and
     * TEST_STEP_RESULT, and testRunIssueIds with TEST_STEP only, both matched on att.ISSUE_ID.
     * With both sets present the two pairs are OR-ed; with one set only its pair is emitted. The
     * last branch runs only when stepResultsIssueIds is empty, and the caller's check ensures
     * testRunIssueIds is then non-empty.
     */
    private String buildAttachmentFilter(Collection<Long> stepResultsIssueIds, Collection<Long> testRunIssueIds) {
        List<Integer> attachmentsStepResultTypes = Lists.newArrayList(TEST_RUN.ordinal(), TEST_RUN_RESULT.ordinal(),
                TEST_EXAMPLE_STEP.ordinal(), TEST_STEP_RESULT.ordinal());
        List<Integer> attachmentsTestRunTypes = Lists.newArrayList(TEST_STEP.ordinal());
        String issueIdColumnName = daoContext.getColumnName("ISSUE_ID");
        String typeColumnName = daoContext.getColumnName("TYPE");

        StringBuilder filter = new StringBuilder();
        if (isNotEmpty(stepResultsIssueIds) && isNotEmpty(testRunIssueIds)) {
            filter.append("(")
                    .append(daoContext.buildInClause(typeColumnName, attachmentsStepResultTypes))
                    .append(" AND ")
                    .append(daoContext.buildInClause("att." + issueIdColumnName, stepResultsIssueIds))
                    .append(" )")
                    .append(" OR (")
                    .append(daoContext.buildInClause(typeColumnName, attachmentsTestRunTypes))
                    .append(" AND ")
                    .append(daoContext.buildInClause("att." + issueIdColumnName, testRunIssueIds))
                    .append(" )");
        } else if (isNotEmpty(stepResultsIssueIds)) {
            filter.append(daoContext.buildInClause(typeColumnName, attachmentsStepResultTypes))
                    .append(" AND ")
                    .append(daoContext.buildInClause("att." + issueIdColumnName, stepResultsIssueIds));
        } else {
            filter.append(daoContext.buildInClause(typeColumnName, attachmentsTestRunTypes))
                    .append(" AND ")
                    .append(daoContext.buildInClause("att." + issueIdColumnName, testRunIssueIds));
        }

        return filter.toString();
    }

    /**
     * Pre-creates a bucket for each of the five types the filter can return, so the lookup by TYPE
     * always finds a map and types without attachments still map to an empty map. Within a bucket
     * attachments are listed per ENTITY_ID in row order, and unlike readAttachments the MIME type
     * is kept.
     */
    private Map<Integer, Map<Integer, List<AttachmentBean>>> readAttachmentsByType(final ResultSet rs) {
        try {
            final Map<Integer, Map<Integer, List<AttachmentBean>>> attachmentsByType = new HashMap<>(5);
            attachmentsByType.put(TEST_RUN.ordinal(), new HashMap<>());
            attachmentsByType.put(TEST_RUN_RESULT.ordinal(), new HashMap<>());
            attachmentsByType.put(TEST_EXAMPLE_STEP.ordinal(), new HashMap<>());
            attachmentsByType.put(TEST_STEP_RESULT.ordinal(), new HashMap<>());
            attachmentsByType.put(TEST_STEP.ordinal(), new HashMap<>());

            while (rs.next()) {
                AttachmentBean attachment = AttachmentBean.builder()
                        .id(rs.getInt("ID"))
                        .fileName(rs.getString("FILE_NAME"))
                        .fileSize(rs.getLong("FILE_SIZE"))
                        .createdDate(toDate(rs.getTimestamp("CREATED")))
                        .mimeType(rs.getString("MIME_TYPE"))
                        .build();
                Map<Integer, List<AttachmentBean>> attachmentsByEntityId = attachmentsByType.get(rs.getInt("TYPE"));

                List<AttachmentBean> attachments = attachmentsByEntityId
                        .computeIfAbsent(rs.getInt("ENTITY_ID"),
                                (Integer integer) -> new ArrayList<>());
                attachments.add(attachment);
            }
            return attachmentsByType;
        } catch (SQLException e) {
            logger.error("Error fetching attachments for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Returns one MigrationDefect per defect link of the given runs, including run-level links
     * without a step result, unlike getDefectIdsByTestRun. Only links with NULL APP_ID are read,
     * the inner join drops links whose defect issue row is missing, and on Jira 8.1 or later
     * archived defects are skipped.
     */
    @Override
    public List<MigrationDefect> getDefects(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return Collections.emptyList();
        }

        String defectTableName = daoContext.getTableName(TestRunDefect.class);
        String AS = daoContext.getAliasSeparator();
        String testRunTableArchivedColumnName = daoContext.getJiraColumnName("ARCHIVED");
        String testRunIdColumnName = daoContext.getColumnName("TEST_RUN_ID");
        String defectIssueColumnName = daoContext.getColumnName("DEFECT_ISSUE");

        StringBuilder defectQuery = new StringBuilder()
                .append("SELECT trd.").append(testRunIdColumnName).append(AS)
                .append("testRunId").append(", trd.")
                .append(daoContext.getColumnName("TEST_STEP_RESULT_ID")).append(AS)
                .append("stepResult").append(", trd.").append(defectIssueColumnName).append(AS)
                .append("defectIssue").append(" FROM ").append(defectTableName).append(AS).append("trd")
                .append(" JOIN ").append(daoContext.getIssueTableName()).append(AS).append("ji")
                .append(" ON trd. ").append(defectIssueColumnName)
                .append(" = ji.").append(daoContext.getJiraColumnName("id"))
                .append(" WHERE ").append(daoContext.buildInClause("trd." + testRunIdColumnName, testRunIds))
                .append(" AND trd.").append(daoContext.getColumnName("APP_ID"))
                .append(" IS NULL ");

        if (PlatformUtils.isJiraVersionBiggerOrEqualThan(8, 1)) {
            defectQuery.append(" AND (ji.")
                    .append(testRunTableArchivedColumnName).append(" = 'N'")
                    .append(" OR ji.").append(testRunTableArchivedColumnName).append(" IS NULL")
                    .append(")");
        }

        return daoContext.executeQuery(defectQuery, this::readDefects, new ArrayList<>());
    }

    /**
     * Keeps the step result id nullable so run-level defects carry null rather than 0; the list
     * keeps row order and is not grouped.
     */
    private List<MigrationDefect> readDefects(final ResultSet rs) {
        try {
            final List<MigrationDefect> defectList = new ArrayList<>();
            while (rs.next()) {
                defectList.add(new MigrationDefect(rs.getInt("testRunId"),
                        ResultSetHelper.getNullableInteger(rs, "stepResult"),
                        rs.getLong("defectIssue"))
                );
            }
            return defectList;
        } catch (SQLException e) {
            logger.error("Error fetching defects for migration", e);
            return Collections.emptyList();
        }
    }

    /**
     * First takes, per run, the step mementos referenced by its step results outside iterations;
     * runs with none of those are looked up again by run id alone. E.g. for runs 1 and 2 where
     * only run 1 has such results, the second query covers run 2. Both queries include custom
     * field values, so a memento with several values appears once per value.
     */
    @Override
    public Map<Integer, List<MigrationTestStepMemento>> getStepMementosForRuns(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return emptyMap();
        }

        Map<Integer, List<MigrationTestStepMemento>> stepMementoMap = queryStepMementosForRuns(testRunIds);
        // subtract leaves the requested run ids that the first query returned nothing for.
        List<Integer> remainingTestRunIds = (List<Integer>) CollectionUtils.subtract(testRunIds, stepMementoMap.keySet());

        if (remainingTestRunIds.isEmpty()) {
            return stepMementoMap;
        }

        // Runs without step results outside iterations fall back to all of their step mementos
        stepMementoMap.putAll(queryStepMementosByRunIds(remainingTestRunIds));
        return stepMementoMap;
    }

    /**
     * Starts from step results with a NULL iteration id and joins their mementos, so a memento
     * appears only if such a result points at it, and once per result. The LEFT JOIN adds one row
     * per custom field value of the memento, or one row with NULL VALUE when it has none.
     */
    private Map<Integer, List<MigrationTestStepMemento>> queryStepMementosForRuns(Set<Integer> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return Collections.emptyMap();
        }

        String testStepResultTableName = daoContext.getTableName(TestStepResult.class);
        String testStepMementoTableName = daoContext.getTableName(TestStepMemento.class);
        String customFieldMementoTableName = daoContext.getTableName(CustomFieldMemento.class);
        String AS = daoContext.getAliasSeparator();
        String testStepMementoIdColumnName = daoContext.getColumnName("ID");

        StringBuilder queryBuilder = new StringBuilder()
                .append("SELECT tsm.").append(testStepMementoIdColumnName)
                .append(", tsm.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", tsm.").append(daoContext.getColumnName("INDEX"))
                .append(", tsm.").append(daoContext.getColumnName("TEST_STEP_ID"))
                .append(", tsm.").append(daoContext.getColumnName("TEST_CALL_MEMENTO_ID"))
                .append(", tsm.").append(daoContext.getColumnName("STEP"))
                .append(", tsm.").append(daoContext.getColumnName("DATA"))
                .append(", tsm.").append(daoContext.getColumnName("EXPECTED_RESULT"))
                .append(", cfm.").append(daoContext.getColumnName("VALUE"))
                .append(" FROM ").append(testStepResultTableName).append(AS).append("tsr")
                .append(" JOIN ").append(testStepMementoTableName).append(AS).append("tsm")
                .append(" ON tsm.").append(testStepMementoIdColumnName)
                .append(" = tsr.").append(daoContext.getColumnName("TEST_STEP_MEMENTO_ID"))
                .append(" LEFT JOIN ").append(customFieldMementoTableName).append(AS).append("cfm")
                .append(" ON cfm.").append(daoContext.getColumnName("TEST_STEP_MEMENTO_ID"))
                .append(" = tsm.").append(testStepMementoIdColumnName)
                .append(" WHERE ")
                .append(daoContext.buildInClause("tsr." + daoContext.getColumnName("TEST_RUN_ID"), testRunIds))
                .append(" AND tsr.").append(daoContext.getColumnName("TEST_RUN_ITERATION_ID"))
                .append(" IS NULL");

        return daoContext.executeQuery(queryBuilder, this::readStepMementosWithValues, new HashMap<>());
    }

    /**
     * Reads every step memento of the given runs directly by TEST_RUN_ID, whether or not a step
     * result refers to it, with the same columns and custom field join as the previous query so
     * readStepMementosWithValues maps both.
     */
    private Map<Integer, List<MigrationTestStepMemento>> queryStepMementosByRunIds(List<Integer> testRunIds) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return Collections.emptyMap();
        }

        String testStepMementoTableName = daoContext.getTableName(TestStepMemento.class);
        String customFieldMementoTableName = daoContext.getTableName(CustomFieldMemento.class);
        String AS = daoContext.getAliasSeparator();
        String testStepMementoIdColumnName = daoContext.getColumnName("ID");

        StringBuilder queryBuilder = new StringBuilder()
                .append("SELECT tsm.").append(testStepMementoIdColumnName)
                .append(", tsm.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", tsm.").append(daoContext.getColumnName("INDEX"))
                .append(", tsm.").append(daoContext.getColumnName("TEST_STEP_ID"))
                .append(", tsm.").append(daoContext.getColumnName("TEST_CALL_MEMENTO_ID"))
                .append(", tsm.").append(daoContext.getColumnName("STEP"))
                .append(", tsm.").append(daoContext.getColumnName("DATA"))
                .append(", tsm.").append(daoContext.getColumnName("EXPECTED_RESULT"))
                .append(", cfm.").append(daoContext.getColumnName("VALUE"))
                .append(" FROM ").append(testStepMementoTableName).append(AS).append("tsm")
                .append(" LEFT JOIN ").append(customFieldMementoTableName).append(AS).append("cfm")
                .append(" ON cfm.").append(daoContext.getColumnName("TEST_STEP_MEMENTO_ID"))
                .append(" = tsm.").append(testStepMementoIdColumnName)
                .append(" WHERE ")
                .append(daoContext.buildInClause("tsm." + daoContext.getColumnName("TEST_RUN_ID"), testRunIds));

        return daoContext.executeQuery(queryBuilder, this::readStepMementosWithValues, new HashMap<>());
    }

    /**
     * Loads every step result of the given runs, including those inside iterations, and keys them
     * by step memento id across all runs.
     */
    @Override
    public Map<Integer, MigrationTestStepResult> getStepResults(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return Collections.emptyMap();
        }

        String testStepResultTable = daoContext.getTableName(TestStepResult.class);
        String AS = daoContext.getAliasSeparator();

        StringBuilder querySQL = new StringBuilder()
                .append("SELECT tsr.").append(daoContext.getColumnName("ID"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_STEP_ID"))
                .append(", tsr.").append(daoContext.getColumnName("COMMENT"))
                .append(", tsr.").append(daoContext.getColumnName("STATUS"))
                .append(", tsr.").append(daoContext.getColumnName("ACTUAL_RESULT"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_STEP_MEMENTO_ID"))
                .append(", tsr.").append(daoContext.getColumnName("TEST_RUN_ITERATION_ID"))
                .append(" FROM ").append(testStepResultTable).append(AS).append(" tsr ")
                .append(" WHERE ")
                .append(daoContext.buildInClause("tsr." + daoContext.getColumnName("TEST_RUN_ID"), testRunIds));

        return daoContext.executeQuery(querySQL, this::readStepResultsById, emptyMap());
    }

    /**
     * On a repeated memento id the first result read wins, e.g. when one memento has results in
     * two iterations only one is kept. The query has no ORDER BY, so which row comes first depends
     * on the database.
     */
    private Map<Integer, MigrationTestStepResult> readStepResultsById(final ResultSet rs) {
        return readStepResults(rs)
                .stream()
                .collect(toMap(MigrationTestStepResult::getTestStepMementoId, m -> m, (m1, m2) -> m1));
    }

    /**
     * Reads the precondition results of the given runs, resolves their issue keys to issue ids and
     * returns them per owning run, ordered by RANK.
     */
    @Override
    public Map<Integer, List<MigrationTestRunPreConditionBean>> getPreConditions(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return Collections.emptyMap();
        }

        String preCondResultTableName = daoContext.getTableName(PreCondResult.class);
        String AS = daoContext.getAliasSeparator();

        StringBuilder querySQL = new StringBuilder()
                .append("SELECT pcr.").append(daoContext.getColumnName("KEY"))
                .append(", pcr.").append(daoContext.getColumnName("CONDITIONS"))
                .append(", pcr.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", pcr.").append(daoContext.getColumnName("RANK"))
                .append(" FROM ").append(preCondResultTableName).append(AS).append("pcr")
                .append(" WHERE ").append(daoContext.buildInClause("pcr." + daoContext.getColumnName("TEST_RUN_ID"), testRunIds));

        return daoContext.executeQuery(querySQL, this::readPreConditions, emptyMap());
    }

    /**
     * Builds one bean per row from TEST_RUN_ID, KEY, CONDITIONS and RANK, then looks up the beans'
     * ids as issue keys in one extra query; a found key such as ABC-12 is replaced by the issue id
     * as text, e.g. 10400. Results are grouped by getEntityOwner and sorted by rank within each
     * group.
     */
    private Map<Integer, List<MigrationTestRunPreConditionBean>> readPreConditions(final ResultSet rs) {
        try {
            List<MigrationTestRunPreConditionBean> preConditions = new ArrayList<>();
            while (rs.next()) {
                String key = rs.getString("KEY");
                String conditions = rs.getString("CONDITIONS");
                int testRunId = rs.getInt("TEST_RUN_ID");
                int rank = rs.getInt("RANK");

                MigrationTestRunPreConditionBean conditionBean = new MigrationTestRunPreConditionBean(
                        testRunId, key, conditions, rank);
                preConditions.add(conditionBean);
            }

            // Returns early so no issue lookup runs when the runs have no preconditions.
            if (preConditions.isEmpty()) {
                return Collections.emptyMap();
            }

            Set<String> preConditionIds = preConditions.stream()
                    .map(MigrationTestRunPreConditionBean::getId)
                    .collect(Collectors.toSet());
            Map<String, Long> preConditionIssueIdByKey = getIssueIdsByKey(preConditionIds);

            return preConditions.stream()
                    .map(preCondition -> {
                        // Ids missing from the lookup, including those parseIssueKeys rejected,
                        // keep their original value.
                        Long issueId = preConditionIssueIdByKey.get(preCondition.getId());
                        if (issueId != null) {
                            preCondition.setId(String.valueOf(issueId));
                        }
                        return preCondition;
                    })
                    .collect(Collectors.groupingBy(
                            MigrationTestRunPreConditionBean::getEntityOwner,
                            Collectors.collectingAndThen(Collectors.toList(),
                                    lst -> lst.stream()
                                            .sorted(Comparator.comparingInt(MigrationTestRunPreConditionBean::getRank))
                                            .collect(Collectors.toList()))));
        } catch (SQLException e) {
            logger.error("Error fetching pre conditions for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Resolves keys of the form PROJECT-NUMBER to issue ids by joining issues to their project and
     * matching project key and issue number. Keys that parseIssueKeys rejects are dropped before
     * the query, so an input made only of such keys gives an empty map without querying.
     */
    private Map<String, Long> getIssueIdsByKey(Set<String> preConditionIds) {
        if (preConditionIds.isEmpty()) return Collections.emptyMap();
        Map<String, List<Long>> keysByProject = parseIssueKeys(preConditionIds);
        if (keysByProject.isEmpty()) return Collections.emptyMap();

        String issueTable = daoContext.getIssueTableName();
        String projectTable = daoContext.getJiraTableName("project");
        String issuenum = daoContext.getJiraColumnName("issuenum");
        String pkey = daoContext.getJiraColumnName("pkey");
        String id = daoContext.getJiraColumnName("id");
        String AS = daoContext.getAliasSeparator();

        StringBuilder querySQL = new StringBuilder()
                .append("SELECT p.").append(pkey)
                .append(", ji.").append(issuenum)
                .append(", ji.").append(id)
                .append(" FROM ").append(issueTable).append(AS).append("ji")
                .append(" JOIN ").append(projectTable).append(AS).append("p")
                .append(" ON ji.").append(daoContext.getJiraColumnName("project"))
                .append(" = p.").append(daoContext.getJiraColumnName("id"))
                .append(" WHERE ")
                .append(buildIssueKeyFilter(keysByProject));

        return daoContext.executeQuery(querySQL, this::readIssueIdsByKey, emptyMap());
    }

    /**
     * Rebuilds each key from project key and issue number, e.g. pkey ABC with issuenum 12 gives
     * ABC-12, the same form readPreConditions looks up.
     */
    private Map<String, Long> readIssueIdsByKey(final ResultSet rs) {
        try {
            final Map<String, Long> result = new HashMap<>();
            while (rs.next()) {
                String pkey = rs.getString("pkey");
                int issuenum = rs.getInt("issuenum");
                long id = rs.getLong("id");

                result.put(pkey + "-" + issuenum, id);
            }
            return result;
        } catch (SQLException e) {
            logger.error("Error fetching defects for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Joins one clause per project with OR, e.g. ABC with [12, 7] and XY with [3] give (p.pkey =
     * 'ABC' AND the issuenum clause for 12, 7) OR (p.pkey = 'XY' AND the clause for 3); entries
     * with a null or empty number list are skipped.
     */
    private String buildIssueKeyFilter(Map<String, List<Long>> keysByProject) {
        return keysByProject.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isEmpty())
                .map(this::buildIssueKeyClause)
                .collect(Collectors.joining(" OR "));
    }

    /**
     * Doubles each single quote in the project key so it stays inside the SQL string literal; the
     * issue numbers go through buildInClause.
     */
    private StringBuilder buildIssueKeyClause(Map.Entry<String, List<Long>> entry) {
        String pkey = daoContext.getJiraColumnName("pkey");
        String issuenum = daoContext.getJiraColumnName("issuenum");
        return new StringBuilder()
                .append("(p.")
                .append(pkey)
                .append(" = '")
                .append(StringUtils.replace(entry.getKey(), "'", "''"))
                .append("' AND ")
                .append(daoContext.buildInClause("ji." + issuenum, entry.getValue()))
                .append(")");
    }

    /**
     * Splits each key at its hyphen and groups the numbers by project key, e.g. ABC-12, ABC-7 and
     * XY-3 give ABC with [12, 7] and XY with [3]. Null keys, keys without a hyphen and keys with
     * more than one hyphen are skipped; a non-numeric number part, as in ABC-x, is logged and
     * skipped. Being static, it needs no instance.
     */
    public static Map<String, List<Long>> parseIssueKeys(Set<String> keys) {
        Map<String, List<Long>> result = new HashMap<>();

        for (String key : keys) {
            if (key == null || !key.contains("-")) continue;

            // String.split drops trailing empty strings, so ABC- yields one part and is skipped by
            // the length check below.
            String[] parts = key.split("-");
            if (parts.length != 2) continue;

            try {
                String keyName = parts[0];
                Long numericKey = Long.parseLong(parts[1]);

                result.computeIfAbsent(keyName, k -> new ArrayList<>()).add(numericKey);
            } catch (NumberFormatException e) {
                logger.error("There was an error parsing key {}", key, e);
            }
        }

        return result;
    }

    /**
     * Loads the result rows of the given runs and groups them by run; lists keep row order, with
     * TEST_RESULT_RANK stored on each result rather than used for sorting.
     */
    @Override
    public Map<Integer, List<MigrationTestRunResult>> getTestRunResults(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return emptyMap();
        }

        String testRunResultTableName = daoContext.getTableName(TestRunResult.class);
        String AS = daoContext.getAliasSeparator();

        StringBuilder querySQL = new StringBuilder()
                .append("SELECT trr.").append(daoContext.getColumnName("ID"))
                .append(", trr.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", trr.").append(daoContext.getColumnName("TEST_RESULT_LOG"))
                .append(", trr.").append(daoContext.getColumnName("TEST_RESULT_DURATION"))
                .append(", trr.").append(daoContext.getColumnName("TEST_RESULT_NAME"))
                .append(", trr.").append(daoContext.getColumnName("TEST_RESULT_STATUS"))
                .append(", trr.").append(daoContext.getColumnName("TEST_RESULT_RANK"))
                .append(" FROM ").append(testRunResultTableName).append(AS).append(" trr ")
                .append(" WHERE ").append(daoContext.buildInClause("trr." + daoContext.getColumnName("TEST_RUN_ID"), testRunIds));

        return daoContext.executeQuery(querySQL, this::readTestRunResults, emptyMap());
    }

    /**
     * Passes the columns positionally to the MigrationTestRunResult constructor; duration and
     * status are read as primitives, so NULL becomes 0.
     */
    private Map<Integer, List<MigrationTestRunResult>> readTestRunResults(final ResultSet rs) {
        try {
            final List<MigrationTestRunResult> testRunResults = new ArrayList<>();
            while (rs.next()) {
                testRunResults.add(new MigrationTestRunResult(
                        rs.getInt("ID"),
                        rs.getInt("TEST_RUN_ID"),
                        rs.getInt("TEST_RESULT_RANK"),
                        rs.getString("TEST_RESULT_NAME"),
                        rs.getString("TEST_RESULT_LOG"),
                        rs.getLong("TEST_RESULT_DURATION"),
                        rs.getInt("TEST_RESULT_STATUS")));
            }
            return testRunResults.stream()
                    .collect(Collectors.groupingBy(MigrationTestRunResult::getTestRunId,
                            Collectors.mapping(m -> m, Collectors.toList())));
        } catch (SQLException e) {
            logger.error("Error fetching test run results for migration", e);
            return emptyMap();
        }
    }

    /**
     * Loads the example results of the given runs together with their steps in one query; the LEFT
     * JOIN yields one row per step, or one row with NULL step columns for an example without
     * steps. ID, DURATION and STATUS exist on both tables, so they are aliased to let the reader
     * tell them apart.
     */
    @Override
    public Map<Integer, List<MigrationTestExampleResult>> getTestExampleResults(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return emptyMap();
        }

        String testExampleResultTable = daoContext.getTableName(TestExampleResult.class);
        String testExampleStepTable = daoContext.getTableName(TestExampleStep.class);
        String testExampleResultId = daoContext.getColumnName("TEST_EXAMPLE_RESULT_ID");
        String AS = daoContext.getAliasSeparator();
        String testExampleResultTableId = daoContext.getColumnName("ID");

        StringBuilder querySQL = new StringBuilder()
                .append("SELECT ter.").append(testExampleResultTableId).append(AS).append("terId")
                .append(", ter.").append(daoContext.getColumnName("TEST_RUN_ID"))
                .append(", ter.").append(daoContext.getColumnName("TEST_EXAMPLE_RANK"))
                .append(", ter.").append(daoContext.getColumnName("TEST_RUN_RESULT_ID"))
                .append(", ter.").append(daoContext.getColumnName("TEST_EXAMPLE_ROW"))
                .append(", ter.").append(daoContext.getColumnName("DURATION")).append(AS).append("terDuration")
                .append(", ter.").append(daoContext.getColumnName("STATUS")).append(AS).append("terStatus")
                .append(", ter.").append(daoContext.getColumnName("TEST_EXAMPLE_TABLE_INDEX"))
                .append(", tes.").append(testExampleResultTableId).append(AS).append("tesId")
                .append(", tes.").append(daoContext.getColumnName("DURATION")).append(AS).append("tesDuration")
                .append(", tes.").append(daoContext.getColumnName("STATUS")).append(AS).append("tesStatus")
                .append(", tes.").append(daoContext.getColumnName("KEYWORD"))
                .append(", tes.").append(daoContext.getColumnName("NAME"))
                .append(", tes.").append(daoContext.getColumnName("LOG_ERROR"))
                .append(", tes.").append(daoContext.getColumnName("RANK"))
                .append(", tes.").append(daoContext.getColumnName("TYPE"))
                .append(", tes.").append(daoContext.getColumnName("TEST_EXAMPLE_RESULT_ID"))
                .append(" FROM ").append(testExampleResultTable).append(AS).append("ter")
                .append(" LEFT JOIN ").append(testExampleStepTable).append(AS).append("tes")
                .append(" ON tes.").append(testExampleResultId)
                .append(" = ter.").append(testExampleResultTableId)
                .append(" WHERE ")
                .append(daoContext.buildInClause("ter." + daoContext.getColumnName("TEST_RUN_ID"), testRunIds));

        return daoContext.executeQuery(querySQL, this::readTestExampleResults, emptyMap());
    }

    /**
     * Merges the per-step rows by example result id: the first row for an id creates the result
     * with that row's step, and each later row appends its step, so steps keep row order. If
     * reading throws inside compute, returning null removes the entry for that id. Results are
     * then grouped by run and filtered through pickExampleResults.
     */
    private Map<Integer, List<MigrationTestExampleResult>> readTestExampleResults(final ResultSet rs) {
        try {
            final Map<Integer, MigrationTestExampleResult> testExampleResultById = new HashMap<>();
            while (rs.next()) {
                int id = rs.getInt("terId");
                testExampleResultById.compute(id,
                        (Integer integer, MigrationTestExampleResult result) -> {
                            try {
                                if (result == null) {
                                    return new MigrationTestExampleResult(
                                            rs.getInt("TEST_RUN_ID"),
                                            ResultSetHelper.getNullableInteger(rs, "TEST_RUN_RESULT_ID"),
                                            rs.getInt("TEST_EXAMPLE_TABLE_INDEX"),
                                            rs.getInt("TEST_EXAMPLE_RANK"),
                                            rs.getString("TEST_EXAMPLE_ROW"),
                                            rs.getInt("terStatus"),
                                            rs.getLong("terDuration"),
                                            readExampleSteps(rs));
                                } else {
                                    ExampleStepRecord newExampleStepRecord = readExampleStep(rs);
                                    if (newExampleStepRecord != null) {
                                        result.addStep(newExampleStepRecord);
                                    }
                                    return result;
                                }
                            } catch (SQLException e) {
                                logger.error("Error fetching test example result for migration with id {}", id, e);
                                return null;
                            }
                        });
            }
            return testExampleResultById.values().stream()
                    .collect(Collectors.groupingBy(MigrationTestExampleResult::getTestRunId, Collectors.mapping(m -> m, Collectors.toList())))
                    .entrySet().stream()
                    .collect(toMap(Map.Entry::getKey, this::pickExampleResults));
        } catch (SQLException e) {
            logger.error("Error fetching test example result for migration", e);
            return emptyMap();
        }
    }

    // Prefers the example results linked to a test run result when there are any
    private List<MigrationTestExampleResult> pickExampleResults(Map.Entry<Integer, List<MigrationTestExampleResult>> entry) {
        List<MigrationTestExampleResult> examples = entry.getValue();
        // E.g. a run with example results 20, linked to a run result, and 21, unlinked, keeps only
        // 20; if neither were linked, both would be kept.
        return examples.stream().anyMatch(e -> e.getTestRunResultId() != null)
                ? examples.stream().filter(e -> e.getTestRunResultId() != null).collect(Collectors.toList())
                : examples;
    }

    /**
     * Starts the step list of a new example result with the current row's step, or leaves it empty
     * when the row carries none.
     */
    private List<ExampleStepRecord> readExampleSteps(final ResultSet rs) throws SQLException {
        List<ExampleStepRecord> exampleSteps = new ArrayList<>();

        ExampleStepRecord exampleStepRecord = readExampleStep(rs);
        if (exampleStepRecord != null) {
            exampleSteps.add(exampleStepRecord);
        }

        return exampleSteps;
    }

    /**
     * A NULL tesId means the LEFT JOIN found no step for this example, so null is returned and
     * callers add nothing.
     */
    private ExampleStepRecord readExampleStep(final ResultSet rs) throws SQLException {
        Integer id = ResultSetHelper.getNullableInteger(rs, "tesId");
        if (id == null) {
            return null;
        }
        return new ExampleStepRecord(id,
                rs.getInt("RANK"),
                rs.getString("TYPE"),
                rs.getString("KEYWORD"),
                rs.getString("NAME"),
                rs.getLong("tesDuration"),
                rs.getString("LOG_ERROR"),
                rs.getInt("tesStatus")
        );
    }

    /**
     * Reads the custom field definitions snapshotted for the given runs with SELECT *; the IN
     * clause uses the bare column name because the query has a single unaliased table.
     */
    @Override
    public List<MigrationTestRunCustomField> getTestRunCustomFields(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return Collections.emptyList();
        }
        String customFieldTableName = daoContext.getTableName(TestRunCfMemento.class);
        String testRunIdColumnName = daoContext.getColumnName("TEST_RUN_ID");

        StringBuilder query = new StringBuilder()
                .append("SELECT * ")
                .append(" FROM ").append(customFieldTableName)
                .append(" WHERE ").append(daoContext.buildInClause(testRunIdColumnName, testRunIds));

        return daoContext.executeQuery(query, this::readCustomFields, emptyList());
    }

    /**
     * Converts TYPE through CustomFieldType2.forValue and reads REQUIRED with getBoolean, so SQL
     * NULL becomes false and a NULL RANK becomes 0. The list is flat and in row order.
     */
    private List<MigrationTestRunCustomField> readCustomFields(final ResultSet rs) {
        List<MigrationTestRunCustomField> customFields = new ArrayList<>();
        try {
            while (rs.next()) {
                customFields.add(new MigrationTestRunCustomField(rs.getInt("ID"),
                        rs.getString("FIELD_ID"),
                        rs.getString("NAME"),
                        CustomFieldType2.forValue(rs.getString("TYPE")),
                        rs.getLong("RANK"),
                        rs.getBoolean("REQUIRED"),
                        rs.getInt("TEST_RUN_ID")));
            }
            return customFields;
        } catch (SQLException e) {
            logger.error("Error fetching test run custom fields for migration", e);
            return emptyList();
        }
    }

    /**
     * Loads the test call mementos of the given runs with SELECT * and returns them grouped by run
     * as ExampleRef objects.
     */
    @Override
    public Map<Integer, List<ExampleRef>> getTestCallMementos(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return emptyMap();
        }
        String testCallMementoTable = daoContext.getTableName(TestCallMemento.class);
        String testRunIdColumnName = daoContext.getColumnName("TEST_RUN_ID");

        StringBuilder query = new StringBuilder()
                .append("SELECT * ")
                .append(" FROM ").append(testCallMementoTable)
                .append(" WHERE ").append(daoContext.buildInClause(testRunIdColumnName, testRunIds));

        return daoContext.executeQuery(query, this::readTestCallMementos, emptyMap());
    }

    /**
     * TEST_CALL_ID and ANCESTOR_TEST_CALL_MEM_ID are read as nullable so a memento without an
     * ancestor keeps null, while CALLED_ISSUE_ID is read with getLong and gives 0 for NULL.
     */
    private Map<Integer, List<ExampleRef>> readTestCallMementos(final ResultSet rs) {
        List<ExampleRef> testCallMementos = new ArrayList<>();
        try {
            while (rs.next()) {
                testCallMementos.add(
                        new ExampleRef(
                                rs.getLong("ID"),
                                rs.getInt("TEST_RUN_ID"),
                                ResultSetHelper.getNullableInteger(rs, "TEST_CALL_ID"),
                                rs.getLong("CALLED_ISSUE_ID"),
                                ResultSetHelper.getNullableLong(rs, "ANCESTOR_TEST_CALL_MEM_ID")
                        ));
            }
            return testCallMementos.stream()
                    .collect(Collectors.groupingBy(ExampleRef::getTestRunId,
                            Collectors.mapping(m -> m, Collectors.toList())));
        } catch (SQLException e) {
            logger.error("Error fetching test call mementos for migration", e);
            return emptyMap();
        }
    }

    /**
     * Goes through ActiveObjects in two queries: first the custom field mementos of the runs, then
     * the values pointing at those mementos. Returns an empty list when no run has a memento, so
     * the second query never receives an empty id list.
     */
    @Override
    public List<TestRunCfValue> getCustomFieldValues(Set<Integer> testRunIds) {
        if (testRunIds.isEmpty()) {
            return Collections.emptyList();
        }

        // generateInClauses takes the ids as a List of Long, so the Integer run ids are widened
        // first.
        List<Long> testRunIdsLong = testRunIds.stream().map(Integer::longValue).collect(Collectors.toList());
        // Same OR-joined, parenthesised form as the value query below, here over TEST_RUN_ID.
        String mementoWhereClause = generateInClauses(activeObjects, "TEST_RUN_ID", testRunIdsLong).stream()
                .collect(Collectors.joining(" OR ", "(", ")"));
        // Only ID is selected, and each returned memento entity contributes just its id, widened
        // to long.
        List<Long> mementoIds = Stream.of(activeObjects.find(TestRunCfMemento.class,
                        Query.select("ID").where(mementoWhereClause)))
                .map(memento -> (long) memento.getID())
                .collect(Collectors.toList());
        if (mementoIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The ids are split into OR-joined IN clauses by the helper and wrapped in one pair of
        // parentheses. The custom field memento ids of the runs are compared against
        // TEST_RUN_CF_MEMENTO_ID.
        String whereClause = generateInClauses(activeObjects, "TEST_RUN_CF_MEMENTO_ID", mementoIds).stream()
                .collect(Collectors.joining(" OR ", "(", ")"));
        // Selects ID, VALUE and TEST_RUN_CF_MEMENTO_ID from the value table, and the entities are
        // collected into a list in the order ActiveObjects returns them.
        Query query = Query.select(String.join(",", "ID", "VALUE", "TEST_RUN_CF_MEMENTO_ID"))
                .from(TestRunCfValue.class)
                .where(whereClause);

        return Stream.of(activeObjects.find(TestRunCfValue.class, query)).collect(Collectors.toList());
    }
}
