/*
 * Reads test steps and their field values from the plugin's database tables, building SQL text
 * from table names and quoted column names that the DAO context supplies. Each query hands a row
 * mapper and an empty default list to daoContext.executeQuery. Every mapper catches SQLException,
 * logs it and returns an empty list. Field-value lookup first resolves the test issue type and the
 * logged-in user, runs a JQL search for test issues in the field's project, and then reads the
 * decoded native column for those issues. Text lookup for one issue and test version merges step
 * text columns with text-type custom field values into one read-only set.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.TestStepDAO;
import com.soldara.raven.dao.bean.StepFieldValue;
import com.soldara.raven.dao.bean.StepGroup;
import com.soldara.raven.dao.bean.StepKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.OptionFieldValue;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.StepFieldEncoderDecoder;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own beyond the three collaborators set in the constructor, so each
 * call builds and runs its own query.
 */
public class TestStepDAOImpl implements TestStepDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestStepDAOImpl.class);

    /**
     * Supplies table names, column quoting, IN-clause and not-empty fragments, the alias keyword
     * and query execution for every SQL statement here.
     */
    private final DAOContext daoContext;
    private final IssueSearcher issueSearcher;
    private final RavenIssueTypeService issueTypeService;

    public TestStepDAOImpl(DAOContext daoContext, IssueSearcher issueSearcher, RavenIssueTypeService issueTypeService) {
        this.daoContext = daoContext;
        this.issueSearcher = issueSearcher;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public List<StepGroup> findStepsByIssueIds(Set<Integer> issueIds) {
        // A null or empty id set returns at once, so no IN clause is ever built from an empty
        // collection.
        if (CollectionUtils.isEmpty(issueIds)) {
            return Collections.emptyList();
        }

        // Rows are matched on the quoted ID column, and the mapper reads only ID, INDEX and ISSUE
        // from them. In the grouping below, the pair's right side (ISSUE) is the group key and the
        // StepKeys collect into a set, so duplicate keys collapse. For example, rows (1,0,10),
        // (2,1,10) and (3,0,11) give issue 10 with keys {(1,0),(2,1)} and issue 11 with {(3,0)}.
        // Group order follows the grouping map, not the row order.
        final String sqlQuery = "SELECT * FROM " +
                daoContext.getTableName(TestStep.class) +
                " WHERE " +
                daoContext.buildInClause(daoContext.quoteColumn("ID"), issueIds);

        // groups the step keys by the issue they belong to
        return daoContext.executeQuery(new StringBuilder(sqlQuery), this::mapStepKeyRows, Collections.<Pair<StepKey, Long>>emptyList())
                .stream()
                .collect(Collectors.groupingBy(Pair::getRight, Collectors.mapping(Pair::getLeft, Collectors.toSet())))
                .entrySet()
                .stream()
                .map(e -> new StepGroup(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Each row becomes a pair of StepKey(ID, INDEX) and the ISSUE id. If reading fails partway,
     * the rows read so far are dropped, the error is logged and an empty list is returned.
     */
    private List<Pair<StepKey, Long>> mapStepKeyRows(final ResultSet resultSet) {
        try {
            final List<Pair<StepKey, Long>> output = new ArrayList<>();
            while (resultSet.next()) {
                output.add(Pair.of(new StepKey(resultSet.getInt("ID"), resultSet.getLong("INDEX")), resultSet.getLong("ISSUE")));
            }
            return output;
        } catch (final SQLException sqlException) {
            LOGGER.error("An error occurred while processing the test steps query.", sqlException);
        }
        return Collections.emptyList();
    }

    @Override
    public List<StepFieldValue> findStepValuesByField(final CustomFieldBean customFieldBean) {
        // The fallback runs whenever the Optional becomes empty: no test issue type, or an empty
        // list of test issue ids (no logged-in user, a failed search or no matches). Each of these
        // cases logs the same error line and returns an empty list. A field id that does not
        // decode to a native field does not reach the fallback, because queryNativeFieldValues
        // returns an empty list, not an empty Optional.
        return issueTypeService.safeGetIssueType(RavenIssueType.TEST)
                .map(testIssueType -> findTestIssueIds(customFieldBean, testIssueType))
                .filter(CollectionUtils::isNotEmpty)
                .map(testIssueIds -> queryNativeFieldValues(testIssueIds, customFieldBean))
                .orElseGet(this::logMissingTestIssueType);
    }

    /**
     * Only ids that StepFieldEncoderDecoder decodes into a NativeField lead to a query; any other
     * id yields an empty list with no database access.
     */
    private List<StepFieldValue> queryNativeFieldValues(final List<Long> testIssueIds, final CustomFieldBean customFieldBean) {
        return StepFieldEncoderDecoder
                .decodeNativeField(customFieldBean.getId())
                .map(field -> queryNativeFieldByIssues(field, testIssueIds))
                .orElse(Collections.emptyList());
    }

    /**
     * With no logged-in user the search is skipped and an empty list is returned, which the
     * caller's isNotEmpty filter treats the same as no matches.
     */
    private List<Long> findTestIssueIds(final CustomFieldBean customFieldBean, final IssueType testIssueType) {
        return UserUtil.getLoggedInUserOpt()
                .map(user -> searchTestIssueIds(customFieldBean, testIssueType, user))
                .orElse(Collections.emptyList());
    }

    private List<StepFieldValue> queryNativeFieldByIssues(final NativeField nf, final List<Long> testIssueIds) {
        // The raw column name is kept for reading the result set by label, while the quoted form
        // goes into the SQL text.
        final String field = nf.getColumnName();
        final String encodedField = daoContext.quoteColumn(nf.getColumnName());
        // Only rows for the listed issues whose native column is not empty are selected, sorted by
        // INDEX ascending. Rows of different issues interleave by index: issue 10 at indexes 0 and
        // 1 plus issue 11 at index 0 come back as 10/0 and 11/0 (in either order) and then 10/1.
        final String sqlQuery = "Select "+
                daoContext.quoteColumn("ID") + ", " +
                daoContext.quoteColumn("INDEX") + ", " +
                daoContext.quoteColumn("ISSUE") + ", " +
                encodedField+
                " from " +
                daoContext.getTableName(TestStep.class) +
                " where " +
                daoContext.buildInClause(daoContext.quoteColumn("ISSUE"), testIssueIds)+
                " AND " + daoContext.notEmptyCondition(encodedField)+
                " ORDER BY " +
                daoContext.quoteColumn("INDEX") + " ASC";

        return daoContext.executeQuery(new StringBuilder(sqlQuery), rs -> mapNativeFieldRows(rs, field), Collections.emptyList());
    }

    /**
     * Builds one StepFieldValue per row from ID, INDEX, ISSUE and the field column read as a
     * string; a failure logs and returns an empty list instead of partial rows.
     */
    private List<StepFieldValue> mapNativeFieldRows(final ResultSet resultSet, String fieldName) {
        try {
            final List<StepFieldValue> output = new ArrayList<>();
            while (resultSet.next()) {
                output.add(new StepFieldValue(resultSet.getInt("ID"), resultSet.getLong("INDEX"), resultSet.getLong("ISSUE"), resultSet.getString(fieldName)));
            }
            return output;
        } catch (final SQLException sqlException) {
            LOGGER.error("Error processing results for native field query", sqlException);
            return Collections.emptyList();
        }
    }

    /**
     * defaultAnd joins the clauses with AND, giving a query for issues of the test type in the
     * field's project.
     */
    private List<Long> searchTestIssueIds(CustomFieldBean customFieldBean, IssueType testIssueType, ApplicationUser user) {
        final JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder()
                .where()
                .issueType(testIssueType.getId())
                .defaultAnd()
                .project(customFieldBean.getProjectId());
        // The unlimited pager filter returns every matching id rather than one page. A
        // SearchException is logged with the project id and turned into an empty list, so callers
        // never see the exception.
        try {
            return issueSearcher.searchIssueIdsOverrideSecurity(jqlClauseBuilder.buildQuery(), user, PagerFilter.getUnlimitedFilter());
        } catch (final SearchException searchException) {
            LOGGER.error("Error searching for test issues in project {}", customFieldBean.getProjectId(), searchException);
            return Collections.emptyList();
        }
    }

    /**
     * Returns a list type so it can serve directly as the orElseGet supplier in
     * findStepValuesByField.
     */
    private List<StepFieldValue> logMissingTestIssueType() {
        LOGGER.error("Test issue type not found");
        return Collections.emptyList();
    }

    @Override
    public Set<String> getStepTextValues(final long issueId, final int versionId) {
        // A HashSet merges both sources and drops duplicates, so the text "Login" found both in a
        // step column and in a custom field value appears once; the set is wrapped read-only
        // before it is returned.
        Set<String> result = new HashSet<>();
        result.addAll(queryStepTextFields(issueId, versionId));
        result.addAll(queryTextCustomFieldValues(issueId, versionId));

        return Collections.unmodifiableSet(result);
    }

    @Override
    public List<Integer> getStepIds(final long issueId, final int versionId) {
        // The alias keyword from the context is placed between the table name and the ts alias, so
        // the spacing around it depends on what the context returns.
        final String tableAlias =  daoContext.getAliasKeyword();

        final String tableName =  daoContext.getTableName(TestStep.class);
        final String issueColumn =  daoContext.quoteColumn("ISSUE");
        final String idColumn =  daoContext.quoteColumn("ID");
        final String testVersionIdColumn =  daoContext.quoteColumn("TEST_VERSION_ID");

        // Both numbers are appended straight into the SQL: issueId 10010 with versionId 3 gives a
        // WHERE clause of ts.ISSUE = 10010 AND ts.TEST_VERSION_ID = 3, with quoting added by the
        // context.
        final String sqlQuery = "SELECT ts." + idColumn +
                " FROM " + tableName + tableAlias + " ts" +
                " WHERE ts." + issueColumn + " = " + issueId + " AND ts." + testVersionIdColumn + " = " + versionId;

        return daoContext.executeQuery(new StringBuilder(sqlQuery), this::mapStepIds, Collections.emptyList());
    }

    /**
     * Reads the ID column by its unquoted label; on an SQLException it logs and falls through to
     * return an empty list.
     */
    private List<Integer> mapStepIds(ResultSet resultSet) {
        try {
            List<Integer> output = new ArrayList<>();

            while (resultSet.next()) {
                output.add(resultSet.getInt("ID"));
            }

            return output;

        } catch (SQLException sqlException) {
            LOGGER.error("Error getting the ids of steps of a test", sqlException);
        }

        return Collections.emptyList();
    }


    /**
     * Selects the step, data and expected-result columns of every step of one issue and test
     * version, for mapStepTextFields to flatten.
     */
    @NotNull
    private Collection<String> queryStepTextFields(final long issueId, final int versionId) {
        final String tableAlias =  daoContext.getAliasKeyword();


        final String tableName =  daoContext.getTableName(TestStep.class);
        final String issueColumn =  daoContext.quoteColumn("ISSUE");
        final String stepColumn =  daoContext.quoteColumn("STEP");
        final String testDataColumn =  daoContext.quoteColumn("DATA");
        final String testExpectedResultColumn =  daoContext.quoteColumn("EXPECTED_RESULT");
        final String testVersionIdColumn =  daoContext.quoteColumn("TEST_VERSION_ID");

        final String sqlQuery = "SELECT ts." + stepColumn +
                ", ts." + testDataColumn +
                " , ts." + testExpectedResultColumn +
                " FROM " + tableName + tableAlias + " ts" +
                " WHERE ts." + issueColumn + " = " + issueId + " AND ts." + testVersionIdColumn + " = " + versionId;

        return daoContext.executeQuery(new StringBuilder(sqlQuery), this::mapStepTextFields, Collections.emptyList());
    }

    @NotNull
    private Collection<String> queryTextCustomFieldValues(long issueId, int versionId) {
        final String tableAlias =  daoContext.getAliasKeyword();

        final String testStepTable =  daoContext.getTableName(TestStep.class);
        final String dataFieldValueTable =  daoContext.getTableName(DataFieldValue.class);
        final String fieldsTable =  daoContext.getTableName(Field.class);

        final String idStepsTableColumn = daoContext.quoteColumn("ID");
        final String issueColumn =  daoContext.quoteColumn("ISSUE");
        final String testVersionIdColumn =  daoContext.quoteColumn("TEST_VERSION_ID");
        final String valueColumn =  daoContext.quoteColumn("VALUE");
        final String entityId =  daoContext.quoteColumn("ENTITY_ID");
        final String fieldId =  daoContext.quoteColumn("FIELD_ID");
        final String fieldIdColumn =  daoContext.quoteColumn("ID");
        final String type =  daoContext.quoteColumn("TYPE");
        final String entity = daoContext.quoteColumn("ENTITY");

        // Joins value rows to steps through ENTITY_ID and to their field definitions through
        // FIELD_ID. It keeps only fields whose entity is TEST_STEP and whose type name is single-
        // or multi-line text, written into the SQL as string literals from the enum names.
        final String sqlQuery = "SELECT dfv." + valueColumn +
                " FROM " + dataFieldValueTable + tableAlias + " dfv " +
                " JOIN " + testStepTable + " ts on dfv." + entityId + " = ts." + idStepsTableColumn +
                " JOIN " + fieldsTable + " df on df." + fieldIdColumn + " =  dfv." + fieldId +
                " WHERE ts." + issueColumn + " = " + issueId +
                " AND ts." + testVersionIdColumn + " = " + versionId +
                " AND df." + type + " IN ('" + CustomFieldType2.MULTI_LINE_TEXT.name() + "', '" + CustomFieldType2.SINGLE_LINE_TEXT.name() +"') " +
                " AND df." + entity + " = '" + FieldEntity.TEST_STEP.name() + "'";

        return daoContext.executeQuery(new StringBuilder(sqlQuery), this::mapTextValues, Collections.emptyList());
    }

    /**
     * Walks from option value to option by OPTION_FIELD_OPT_ID, to field by the option's FIELD_ID,
     * and to step by ENTITY_ID, then keeps TEST_STEP fields of the issue's steps. No test version
     * filter is applied, so steps of every version count.
     */
    private Collection<String> queryOptionFieldValues(final long issueId) {
        final String tableAlias =  daoContext.getAliasKeyword();

        final String optionFieldValueTable =  daoContext.getTableName(OptionFieldValue.class);
        final String optionFieldOptTable =  daoContext.getTableName(OptionFieldOpt.class);
        final String fieldsTable =  daoContext.getTableName(Field.class);
        final String testStepsTable =  daoContext.getTableName(TestStep.class);

        final String valueColumn =  daoContext.quoteColumn("VALUE");
        final String idFieldValuesTableColumn =  daoContext.quoteColumn("ID");
        final String fieldIdColumn = daoContext.quoteColumn("FIELD_ID");
        final String fieldIdColumnKey =  daoContext.quoteColumn("ID");
        final String stepIdColumnKey =  daoContext.quoteColumn("ID");
        final String optionFieldOptIdColumn =  daoContext.quoteColumn("OPTION_FIELD_OPT_ID");
        final String entityIdColumn =  daoContext.quoteColumn("ENTITY_ID");
        final String issueColumn =  daoContext.quoteColumn("ISSUE");
        final String entity = daoContext.quoteColumn("ENTITY");


        // The selected value is aliased to optvalue because mapOptionValues reads it under that
        // label; DISTINCT collapses repeated option labels.
        final String sqlQuery = "SELECT DISTINCT ofo." + valueColumn + tableAlias + "optvalue" +
                " FROM " + optionFieldValueTable + tableAlias + " ofv " +
                " JOIN " + optionFieldOptTable + tableAlias + " ofo on ofo." + idFieldValuesTableColumn + " = ofv." + optionFieldOptIdColumn +
                " JOIN " + fieldsTable + tableAlias + " f on f." + fieldIdColumnKey + " = ofo." + fieldIdColumn +
                " JOIN " + testStepsTable + tableAlias + " ts on ts." + stepIdColumnKey + " = ofv." + entityIdColumn +
                " WHERE ts." + issueColumn + " = " + issueId +
                " AND f." + entity + " = '" + FieldEntity.TEST_STEP.name() + "'";

        return daoContext.executeQuery(new StringBuilder(sqlQuery), this::mapOptionValues, Collections.emptyList());
    }

    /**
     * Blank or null option labels are skipped; the returned list is read-only.
     */
    private List<String> mapOptionValues(final ResultSet resultSet) {
        try {
            final ArrayList<String> values = new ArrayList<>();
            while (resultSet.next()) {
                getNonBlankString(resultSet, "optvalue").ifPresent(values::add);
            }
            return Collections.unmodifiableList(values);

        } catch (final SQLException sqlException) {
            LOGGER.error("Error getting the values of Native Fields (for lucene indexing)", sqlException);
        }
        return Collections.emptyList();
    }

    /**
     * Reads the VALUE column by label and skips null or blank entries, so empty custom field
     * values never reach the merged set.
     */
    private List<String> mapTextValues(final ResultSet resultSet) {
        try {
            final ArrayList<String> values = new ArrayList<>();
            while (resultSet.next()) {
                getNonBlankString(resultSet, "VALUE").ifPresent(values::add);
            }
            return Collections.unmodifiableList(values);

        } catch (final SQLException sqlException) {
            LOGGER.error("Error getting the values of Native Fields (for lucene indexing)", sqlException);
        }
        return Collections.emptyList();
    }

    /**
     * Each row adds up to three values in the order STEP, DATA, EXPECTED_RESULT; a row of ("Open
     * page", null, "  ") adds only "Open page".
     */
    private List<String> mapStepTextFields(final ResultSet resultSet) {
        try {
            final ArrayList<String> values = new ArrayList<>();
            while (resultSet.next()) {
                getNonBlankString(resultSet, "STEP").ifPresent(values::add);
                getNonBlankString(resultSet, "DATA").ifPresent(values::add);
                getNonBlankString(resultSet, "EXPECTED_RESULT").ifPresent(values::add);
            }
            return Collections.unmodifiableList(values);

        } catch (final SQLException sqlException) {
            LOGGER.error("Error getting the values of Text Custom Fields (for lucene indexing)", sqlException);
        }
        return Collections.emptyList();
    }


    /**
     * Null and whitespace-only values both become an empty Optional. An SQLException from
     * getString is not caught here and goes to the calling mapper's catch block.
     */
    private Optional<String> getNonBlankString(final ResultSet resultSet, final String columnName) throws SQLException {
        return Optional
                .ofNullable(resultSet.getString(columnName))
                .filter(StringUtils::isNotBlank);
    }
}
