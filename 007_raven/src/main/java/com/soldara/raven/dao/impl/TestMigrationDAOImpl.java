/*
 * Bulk reads for test migration, mostly keyed by test version id. Each public find method returns
 * an empty map at once on empty input. Otherwise it builds a SQL string from table names, column
 * names, the alias separator and IN clauses supplied by daoContext, then passes it to
 * daoContext.runQuery with a private ResultSet mapper and an empty map as the default. The mappers
 * read columns by the aliases the query assigns, so an alias changed in a query must change in its
 * mapper too. On SQLException each mapper logs and returns an empty map, dropping any rows already
 * read.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.appmigration.beans.settings.TestTypeBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunPreConditionBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.TestMigrationDAO;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.model.parameterizedtests.EntityDatasetSize;
import com.soldara.raven.model.testversion.CucumberDefinition;
import com.soldara.raven.model.testversion.GenericDefinition;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.util.CustomFieldUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestMigrationDAOImpl implements TestMigrationDAO {
    private static final Logger logger = LoggerFactory.getLogger(TestMigrationDAOImpl.class);
    private final DAOContext daoContext;

    public TestMigrationDAOImpl(DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    /**
     * Maps each test version id to the VALUE of its generic definition row; versions with no row
     * are simply absent from the map.
     */
    @Override
    public Map<Integer, String> findGenericDefinitionValues(final Collection<Integer> testVersions) {
        if (testVersions.isEmpty()) {
            return Collections.emptyMap();
        }
        final String tableName = daoContext.table(GenericDefinition.class);
        final String as = daoContext.aliasSeparator();

        final StringBuilder queryBuilder = new StringBuilder();
        final String versionId = daoContext.column("TEST_VERSION_ID");
        final String value = daoContext.column("VALUE");

        // The aliases versionId and value are what mapVersionValues reads, which lets three
        // different queries share that one mapper.
        queryBuilder
                .append("SELECT ")
                .append("gd.").append(versionId).append(as).append("versionId")
                .append(" , ")
                .append("gd.").append(value).append(as).append("value")
                .append(" FROM ").append(tableName).append(as).append("gd")
                .append(" WHERE ").append(daoContext.inValuesClause("gd." + versionId, testVersions));

        // Results may be an immutable empty map, either from the early return or the default
        // passed here, so callers should not add to what they get back.
        return daoContext.runQuery(queryBuilder, this::mapVersionValues, Collections.emptyMap());
    }

    /**
     * Same shape as the generic lookup, but reads the Cucumber definition table under the alias
     * cd.
     */
    @Override
    public Map<Integer, String> findCucumberDefinitionValues(final Collection<Integer> testVersions) {
        if (testVersions.isEmpty()) {
            return Collections.emptyMap();
        }
        final String tableName = daoContext.table(CucumberDefinition.class);
        final String as = daoContext.aliasSeparator();

        final StringBuilder queryBuilder = new StringBuilder();
        final String versionId = daoContext.column("TEST_VERSION_ID");
        final String value = daoContext.column("VALUE");

        queryBuilder
                .append("SELECT ")
                .append("cd.").append(versionId).append(as).append("versionId")
                .append(" , ")
                .append("cd.").append(value).append(as).append("value")
                .append(" FROM ").append(tableName).append(as).append("cd")
                .append(" WHERE ").append(daoContext.inValuesClause("cd." + versionId, testVersions));

        return daoContext.runQuery(queryBuilder, this::mapVersionValues, Collections.emptyMap());
    }

    /**
     * Reads TEST_TYPE keyed by the version's own ID column and aliases it as value, so the string
     * mapper applies unchanged.
     */
    @Override
    public Map<Integer, String> findTestVersionTypes(final Collection<Integer> testVersions) {
        if (testVersions.isEmpty()) {
            return Collections.emptyMap();
        }
        final String tableName = daoContext.table(TestVersion.class);
        final String as = daoContext.aliasSeparator();

        final StringBuilder queryBuilder = new StringBuilder();
        final String versionId = daoContext.column("ID");
        final String testType = daoContext.column("TEST_TYPE");

        queryBuilder
                .append("SELECT ")
                .append("tv.").append(versionId).append(as).append("versionId")
                .append(" , ")
                .append("tv.").append(testType).append(as).append("value")
                .append(" FROM ").append(tableName).append(as).append("tv")
                .append(" WHERE ").append(daoContext.inValuesClause("tv." + versionId, testVersions));

        return daoContext.runQuery(queryBuilder, this::mapVersionValues, Collections.emptyMap());
    }

    /**
     * Builds a version-id-to-string map; if a version id appears in several rows, the row read
     * last wins, and a SQL NULL value is stored as a null entry.
     */
    private Map<Integer, String> mapVersionValues(ResultSet resultSet) {
        try {
            final Map<Integer, String> result = new HashMap<>();
            while (resultSet.next()) {
                final int versionId = resultSet.getInt("versionId");
                final String value = resultSet.getString("value");
                result.put(versionId, value);
            }
            return result;
        } catch (SQLException e) {
            logger.error("Error fetching generic definitions for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Maps each test version to its iteration size, treating SUB_ENTITY_ID as the version id and
     * keeping only rows whose PARAM_ENTITY_TYPE matches the test entity type.
     */
    @Override
    public Map<Integer, Integer> findDatasetSizes(final Collection<Integer> testVersions) {
        if (testVersions.isEmpty()) {
            return Collections.emptyMap();
        }
        final String tableName = daoContext.table(EntityDatasetSize.class);
        final String as = daoContext.aliasSeparator();

        final StringBuilder queryBuilder = new StringBuilder();
        final String versionId = daoContext.column("SUB_ENTITY_ID");
        final String paramEntityType = daoContext.column("PARAM_ENTITY_TYPE");
        final String iterationSize = daoContext.column("ITERATION_SIZE");

        // Unlike the other queries, no table alias is used here, so the columns are unqualified.
        queryBuilder
                .append("SELECT ")
                .append(versionId).append(as).append("versionId")
                .append(" ,")
                .append(iterationSize).append(as).append("value")
                .append(" FROM ").append(tableName)
                .append(" WHERE ")
                .append(paramEntityType).append(" = ").append("'").append(DatasetEntityType.TEST).append("'")
                .append(" AND ")
                .append(daoContext.inValuesClause(versionId, testVersions));

        return daoContext.runQuery(queryBuilder, this::mapDatasetSizes, Collections.emptyMap());
    }

    /**
     * By JDBC rules getInt returns 0 for SQL NULL, so a row with a null ITERATION_SIZE maps its
     * version to 0 rather than leaving it out.
     */
    private Map<Integer, Integer> mapDatasetSizes(ResultSet resultSet) {
        try {
            final Map<Integer, Integer> result = new HashMap<>();
            while (resultSet.next()) {
                final int versionId = resultSet.getInt("versionId");
                final int value = resultSet.getInt("value");
                result.put(versionId, value);
            }
            return result;
        } catch (SQLException e) {
            logger.error("Error fetching generic definitions for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Takes every custom test type row with no filter and inner-joins Jira's customfieldoption
     * table on the option id to get each option's display value. Test types whose option row is
     * missing are dropped by the join.
     */
    @Override
    public Map<Long, TestTypeBean> findCustomTestTypeOptions() {
        final String customTestTypeTableName = daoContext.table(CustomTestType.class);
        final String as = daoContext.aliasSeparator();

        final StringBuilder queryBuilder = new StringBuilder();
        final String optionId = daoContext.column("OPTION_ID");
        final String kind = daoContext.column("KIND");

        queryBuilder
                .append("SELECT ")
                .append("ctt.").append(optionId).append(as).append("optId")
                .append(" ,")
                .append("ctt.").append(kind).append(as).append("kind")
                .append(" ,")
                .append("opt.").append(daoContext.jiraColumn("customvalue")).append(as).append("optValue")
                .append(" FROM ").append(customTestTypeTableName).append(as).append("ctt")
                .append(" JOIN ").append(daoContext.jiraTable("customfieldoption")).append(as).append("opt")
                .append(" ON ")
                .append("opt.").append(daoContext.jiraColumn("id"))
                .append(" = ").append("ctt.").append(optionId);

        return daoContext.runQuery(queryBuilder, this::mapCustomTestTypeOptions, Collections.emptyMap());
    }

    /**
     * Keys each TestTypeBean by option id, built from the option's display value and its kind; a
     * repeated option id overwrites the earlier entry.
     */
    private Map<Long, TestTypeBean> mapCustomTestTypeOptions(ResultSet resultSet) {
        try {
            final Map<Long, TestTypeBean> result = new HashMap<>();
            while (resultSet.next()) {
                long optId = resultSet.getInt("optId");
                final String optValue = resultSet.getString("optValue");
                final String kind = resultSet.getString("kind");
                result.put(optId, TestTypeBean.forValue(optValue, kind));
            }
            return result;
        } catch (SQLException e) {
            logger.error("Error fetching options for migration", e);
            return Collections.emptyMap();
        }
    }

    /**
     * For each test version, lists its linked precondition issues with their definition text and
     * rank, ordered by rank.
     */
    @Override
    public Map<Integer, List<MigrationTestRunPreConditionBean>> findPreConditions(final Collection<Integer> testVersions) {
        if (testVersions.isEmpty()) {
            return Collections.emptyMap();
        }
        // The definition text lives in a Jira custom field value, so without this field no query
        // is run and an empty map is returned.
        final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_CONDITIONS);
        if (customField == null) {
            logger.error("Custom field for pre condition definition not found");
            return Collections.emptyMap();
        }
        final String testPreCondLinkTableName = daoContext.table(TestPreCondLink.class);
        final String customFieldValueTable = daoContext.jiraTable("customfieldvalue");
        final String jiraIssueTable = daoContext.jiraIssueTable();

        final String jiraID = daoContext.jiraColumn("id");
        final String versionId = daoContext.column("TEST_VERSION_ID");
        final String targetIssue = daoContext.column("TARGET_ISSUE");
        final String rank = daoContext.column("RANK");


        final String as = daoContext.aliasSeparator();

        final StringBuilder queryBuilder = new StringBuilder();
        // The inner join on the issue table keeps only links whose target issue exists. The left
        // join on customfieldvalue, narrowed to the precondition field's numeric id, keeps issues
        // that have no definition, and their definition comes back as null.
        queryBuilder
                .append("SELECT ")
                .append("cfv.").append(daoContext.jiraColumn("TEXTVALUE")).append(as).append("definition")
                .append(" ,tpc.").append(targetIssue).append(as).append("issueId")
                .append(" ,tpc.").append(versionId).append(as).append("versionId")
                .append(" ,tpc.").append(rank).append(as).append("prank")
                .append(" FROM ").append(testPreCondLinkTableName).append(as).append("tpc")
                .append(" JOIN ").append(jiraIssueTable).append(as).append("ji")
                .append(" ON ").append("ji.").append(jiraID).append(" = tpc.").append(targetIssue)
                .append(" LEFT JOIN ").append(customFieldValueTable).append(as).append("cfv")
                .append(" ON ").append("cfv.").append(daoContext.jiraColumn("issue")).append(" = ji.").append(jiraID)
                .append(" AND ").append("cfv.").append(daoContext.jiraColumn("CUSTOMFIELD")).append(" = ").append(customField.getIdAsLong())
                .append(" WHERE ").append(daoContext.inValuesClause("tpc." + versionId, testVersions));

        return daoContext.runQuery(queryBuilder, this::mapPreConditions, Collections.emptyMap());
    }

    /**
     * Groups rows into one list per version id, converting the issue id to a string, then sorts
     * each list by rank.
     */
    private Map<Integer, List<MigrationTestRunPreConditionBean>> mapPreConditions(ResultSet resultSet) {
        try {
            final Map<Integer, List<MigrationTestRunPreConditionBean>> result = new HashMap<>();

            while (resultSet.next()) {
                final long issueId = resultSet.getLong("issueId");
                final int versionId = resultSet.getInt("versionId");
                final String definition = resultSet.getString("definition");
                final int rank = resultSet.getInt("prank");
                final MigrationTestRunPreConditionBean preConditionBean = new MigrationTestRunPreConditionBean(
                        versionId,
                        String.valueOf(issueId),
                        definition,
                        rank
                );
                List<MigrationTestRunPreConditionBean> list = result.computeIfAbsent(versionId, integer -> new ArrayList<>());
                list.add(preConditionBean);
            }
            // Builds a new map holding sorted copies: ranks 3, 1, 2 become 1, 2, 3. Equal ranks
            // keep their row order because sorted on an ordered stream is stable, and a null rank
            // reads as 0 and sorts first.
            return result.entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            entry -> entry.getValue()
                                    .stream()
                                    .sorted(Comparator.comparingInt(MigrationTestRunPreConditionBean::getRank))
                                    .collect(Collectors.toList())
                    ));
        } catch (SQLException e) {
            logger.error("Error fetching pre conditions for migration", e);
            return Collections.emptyMap();
        }
    }
}
