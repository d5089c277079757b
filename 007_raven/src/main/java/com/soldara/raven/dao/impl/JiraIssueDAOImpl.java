/*
 * Counts and finds rows of the issue table by project, mapped issue type, test-type option and
 * custom field value, and rewrites custom field values from one option id to another. Most methods
 * first check their preconditions and return a default (0, an empty set or list, or an empty
 * Optional) when one fails. Otherwise they build SQL text from table and column names supplied by
 * DAOContext and run it through daoContext.executeQuery with one of the private ResultSet readers.
 * Test-type lookups take two steps: option ids first, then issue ids of the Test issue type joined
 * through customfieldvalue. Bulk updates are split into batches of at most 1000 issue ids.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.google.common.collect.Iterables;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.query.ArchivedIssueClause;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.JiraIssueDAO;
import com.soldara.raven.dao.ResultSetHelper;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.customtesttype.CustomTestTypeManager;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.spliterators.JDBIConnectionFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.text.StringSubstitutor;
import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueDAOImpl implements JiraIssueDAO {

    private static final Logger logger = LoggerFactory.getLogger(JiraIssueDAOImpl.class);
    /**
     * Row fetch size hint, used only by the Jdbi query in findIssueIdsByIssueType.
     */
    private static final int fetchSize = 10000;
    /**
     * Alias written into the count query by countByCustomFieldValue and read back by
     * readOptionCount. If the two ever differ, getInt throws SQLException and the reader returns
     * an empty Optional.
     */
    String countAlias = "countWithOption";

    /**
     * Used only as a precondition: most queries return their default when no entity manager can be
     * obtained from it.
     */
    private final ActiveObjects activeObjects;
    private final DAOContext daoContext;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RavenIssueTypeService issueTypeService;
    /**
     * Supplies the entity manager whose connection Jdbi uses in findIssueIdsByIssueType.
     */
    private final ActiveObjects dataActiveObjects;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final CustomTestTypeManager customTestTypeManager;

    public JiraIssueDAOImpl(ActiveObjects activeObjects,
                            DAOContext daoContext,
                            IssueTypeMappingManager issueTypeMappingManager,
                            RavenIssueTypeService issueTypeService,
                            ActiveObjects dataActiveObjects,
                            ArchivableEntityFilter archivableEntityFilter,
                            CustomTestTypeManager customTestTypeManager) {
        this.activeObjects = activeObjects;
        this.daoContext = daoContext;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.issueTypeService = issueTypeService;
        this.dataActiveObjects = dataActiveObjects;
        this.archivableEntityFilter = archivableEntityFilter;
        this.customTestTypeManager = customTestTypeManager;
    }

    @Override
    public int countByProject(Project project) {
        List<IssueType> issueTypes = issueTypeMappingManager.getMappedIssueTypes();
        if (CollectionUtils.isEmpty(issueTypes)) {
            return 0;
        }

        if (ActiveObjectsUtil.getEntityManager(activeObjects) == null) {
            logger.error("Unable to get entity manager");
            return 0;
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*)")
                .append(" FROM ").append(daoContext.getJiraIssueTable()).append(" JI ")
                .append(" WHERE JI.").append(daoContext.getColumnName("project")).append(" = ").append(project.getId()).append(" AND ");

        // With mapped types 10001 and 10002 and project 42, the WHERE part becomes: project = 42
        // AND (JI.issuetype = '10001' OR JI.issuetype = '10002').
        String issueTypeFilter = issueTypes.stream()
                .map(it -> "JI." + daoContext.getQuotedColumnName("issuetype") + " = '" + it.getId() + "'").collect(Collectors.joining(" OR "));
        query.append("(").append(issueTypeFilter).append(")");

        return daoContext.executeQuery(query, this::readCount, 0);
    }

    @Override
    public Set<Long> findIssueIdsByIssueType(List<Long> projectIds) {
        List<String> issueTypes = issueTypeMappingManager.getMappedIssueTypes().stream().map(IssueConstant::getId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(issueTypes)) {
            return Collections.emptySet();
        }

        if (ActiveObjectsUtil.getEntityManager(activeObjects) == null) {
            logger.error("Unable to get entity manager");
            return Collections.emptySet();
        }

        Set<Long> filteredProjectsId = archivableEntityFilter.filterNonArchived(projectIds);
        // Returning early when every project is archived means the project IN condition is never
        // built from an empty set.
        if (CollectionUtils.isEmpty(filteredProjectsId)) {
            return Collections.emptySet();
        }

        StrBuilder query = new StrBuilder();
        // The %s arguments are filled in by format-style appends. The <issueTypeList> token passes
        // through unchanged, and Jdbi's bindList expands it into one bound parameter per issue
        // type id.
        query.append("SELECT JI.%s FROM %s JI", daoContext.getQuotedColumnName("id"), daoContext.getJiraIssueTable())
                .append(" WHERE JI.%s IN (<issueTypeList>) AND (%s) AND (%s)",
                        daoContext.getQuotedColumnName("issuetype"),
                        ResultSetHelper.buildInCondition(daoContext, "JI", "project", filteredProjectsId),
                        ArchivedIssueClause.forAlias("JI").toCondition()
                );

        // A new Jdbi instance is created on each call. withHandle opens a handle on that
        // connection and closes it once the ids have been collected into a set.
        return Jdbi.create(new JDBIConnectionFactory(ActiveObjectsUtil.getEntityManager(dataActiveObjects)))
                .withHandle(handle -> handle
                        .select(query.build())
                        .setFetchSize(fetchSize)
                        .bindList("issueTypeList", issueTypes)
                        .mapTo(Long.class)
                        .collect(Collectors.toSet()));
    }

    @Override
    public Set<Long> findActiveIssueIds(Project project) {
        return findIssueIds(project, true);
    }

    @Override
    public Set<Long> findAllIssueIds(Project project) {
        return findIssueIds(project, false);
    }

    private Set<Long> findIssueIds(Project project, boolean onlyUnarchived) {
        // The archived-project short-circuit applies only to the active variant. findAllIssueIds
        // still queries archived projects.
        if (onlyUnarchived && archivableEntityFilter.isArchived(project)) {
            return Collections.emptySet();
        }

        List<IssueType> issueTypes = issueTypeMappingManager.getMappedIssueTypes();
        if (CollectionUtils.isEmpty(issueTypes)) {
            return Collections.emptySet();
        }

        if (ActiveObjectsUtil.getEntityManager(activeObjects) == null) {
            logger.error("Unable to get entity manager");
            return Collections.emptySet();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT JI.").append(daoContext.getQuotedColumnName("id"))
                .append(" FROM ").append(daoContext.getJiraIssueTable()).append(" JI ")
                .append(" WHERE JI.").append(daoContext.getColumnName("project")).append(" = ").append(project.getId()).append(" AND ");

        String issueTypeFilter = issueTypes.stream()
                .map(it -> "JI." + daoContext.getQuotedColumnName("issuetype") + " = '" + it.getId() + "'").collect(Collectors.joining(" OR "));
        query.append("(").append(issueTypeFilter).append(")");

        if (onlyUnarchived) {
            // The prefix joins the archive condition onto the issue-type group with AND, outside
            // its parentheses, so it applies to every OR branch.
            query.append(ArchivedIssueClause.forAlias("JI").toConditionWithPrefix(" AND "));
        }

        // readIssueIds reads the column labelled id, which matches the selected JI id column.
        return daoContext.executeQuery(query, this::readIssueIds, Collections.emptySet());
    }

    @Override
    public Set<Long> findIssueIdsByIdsAndTypes(Collection<Long> ids, Collection<String> issueTypes) {
        if (CollectionUtils.isEmpty(ids) || CollectionUtils.isEmpty(issueTypes)) {
            return Collections.emptySet();
        }

        // Single quotes inside the values are doubled so they stay SQL string literals
        Set<String> quotedIssueTypes = issueTypes.stream().map(t -> '\'' + StringUtils.replace(t, "'", "''") + '\'').collect(Collectors.toSet());

        StringBuilder query = new StringBuilder();
        // The ids go into the IN list as numbers. The issue types go in as the literals prepared
        // above, e.g. 10001 becomes '10001'.
        query.append("SELECT JI.").append(daoContext.getQuotedColumnName("id")).append(" FROM ").append(daoContext.getJiraIssueTable()).append(" JI ")
                .append(" WHERE (").append(ResultSetHelper.buildInCondition(daoContext, "JI", "id", ids)).append(")")
                .append(" AND (").append(ResultSetHelper.buildInCondition(daoContext, "JI", "issuetype", quotedIssueTypes)).append(')');

        // Both this path and the early return give an unmodifiable set.
        return Collections.unmodifiableSet(
                daoContext.executeQuery(query, this::readIssueIds, Collections.emptySet()));
    }


    @Override
    public Set<Long> findIssueIdsByIds(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptySet();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT JI.").append(daoContext.getQuotedColumnName("id")).append(" FROM ").append(daoContext.getJiraIssueTable()).append(" JI ")
                .append(" WHERE (").append(ResultSetHelper.buildInCondition(daoContext, "JI", "id", ids)).append(')');

        return Collections.unmodifiableSet(
                daoContext.executeQuery(query, this::readIssueIds, Collections.emptySet()));
    }

    /**
     * Reads the first column of the first row by position. A SQLException is logged and becomes 0.
     */
    private int readCount(ResultSet rs) {
        try {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            logger.error("Error processing test run results", e);
            return 0;
        }
    }

    /**
     * Duplicate ids collapse in the HashSet. On a SQLException, any ids already read are dropped
     * and an empty set is returned.
     */
    private Set<Long> readIssueIds(ResultSet rs) {
        try {
            final Set<Long> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
            return ids;
        } catch (SQLException e) {
            logger.error("Error processing test run results", e);
            return Collections.emptySet();
        }
    }

    @Override
    public Optional<Integer> countByIssueType(String issueTypeId) {
        if (ActiveObjectsUtil.getEntityManager(activeObjects) == null) {
            logger.error("Unable to get entity manager");
            return Optional.empty();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) ").append(daoContext.getAliasKeyword())
                .append("total_count").append(" FROM ").append(daoContext.getJiraIssueTable())
                .append(" JI WHERE JI.").append(daoContext.getQuotedColumnName("issuetype")).append(" = '")
                .append(StringUtils.replace(issueTypeId, "'", "''")).append("'");

        return daoContext.executeQuery(query, this::readTotalCount, Optional.of(0));
    }

    /**
     * Reads the column aliased total_count, which both countByIssueType and
     * countByTestTypeAndField select. No row or a SQL error gives an empty Optional.
     */
    private Optional<Integer> readTotalCount(ResultSet rs) {
        try {
            if (rs.next()) {
                return Optional.of(rs.getInt("total_count"));
            }
        } catch (SQLException e) {
            logger.error("Error processing test run count query", e);
        }

        return Optional.empty();
    }

    @Override
    public Optional<Integer> countByTestType(TestType type) {
        return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE))
                .flatMap(field -> countByTestTypeAndField(type, field));
    }

    @Override
    public Optional<Integer> countByPrecondition(Long id) {
        return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.PRECONDITION_TYPE))
                .map(CustomField::getIdAsLong)
                .flatMap(customFieldId -> countByCustomFieldValue(id, customFieldId));
    }

    @Override
    public Optional<Integer> countByTestTypeId(Long id) {
        return Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE))
                .map(CustomField::getIdAsLong)
                .flatMap(customFieldId -> countByCustomFieldValue(id, customFieldId));
    }

    @Override
    public void updateCustomFieldValue(Long oldOptionId, Long newOptionId, long customFieldId) {
        StringBuilder query = new StringBuilder().append("UPDATE ")
                .append(daoContext.getTableName("customfieldvalue"))
                .append(" SET ").append(daoContext.getColumnName("STRINGVALUE")).append(" = ");

        if (newOptionId != null) {
            query.append("'").append(newOptionId).append("'");
        } else {
            // A null newOptionId clears the matching rows to SQL NULL instead of writing an option
            // id.
            query.append("NULL");
        }

        query.append(" WHERE ")
                .append(daoContext.getColumnName("STRINGVALUE")).append(" = '").append(oldOptionId).append("'")
                .append(" AND ")
                .append(daoContext.getColumnName("CUSTOMFIELD")).append(" = '").append(customFieldId).append("'");

        logger.debug("Query to update customfieldvalue {}", query);

        daoContext.executeUpdate(query);
    }

    /**
     * Selects the ids of options of the given custom field whose customvalue matches the test
     * type's custom values. For OTHER, it selects those matching none of the other types' values.
     */
    private List<Long> findOptionIdsByTestType(TestType type, long customFieldId) {
        if (ActiveObjectsUtil.getEntityManager(activeObjects) == null) {
            logger.error("Unable to get entity manager");
            return Collections.emptyList();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT ").append(daoContext.getQuotedColumnName("id"))
                .append(" FROM ").append(daoContext.getTableName("customfieldoption")).append(" CFO ")
                .append("WHERE CFO.").append(daoContext.getColumnName("customvalue")).append(buildTestTypeCondition(type))
                .append(" AND CFO.").append(daoContext.getColumnName("customfield")).append(" = '").append(customFieldId).append("'");

        return daoContext.executeQuery(query, this::readIds, Collections.emptyList());
    }

    /**
     * Returns text that is appended right after the customvalue column, so it starts and ends with
     * a space: either " IN (values) " or the NOT IN clause.
     */
    private String buildTestTypeCondition(TestType type) {
        if (TestType.OTHER.equals(type)) {
            return buildOtherTypeClause();
        } else {
            return " IN (" + ResultSetHelper.toSqlList(type.getCustomValues()) + ") ";
        }
    }

    // OTHER matches every value that does not belong to any other test type
    private String buildOtherTypeClause() {
        // Flattens the custom values of every non-OTHER type, so adding values to any TestType
        // changes what OTHER matches.
        List<String> otherValues = Stream.of(TestType.values())
                .filter(t -> !TestType.OTHER.equals(t))
                .map(TestType::getCustomValues)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        return " NOT IN (" + ResultSetHelper.toSqlList(otherValues) + ") ";
    }

    @Override
    public int countByRavenIssueType(RavenIssueType issueType) {
        return getIssueTypeId(issueType)
                .map(this::countByIssueTypeId)
                .orElse(0);
    }

    @Override
    public void updateTestTypeForIssues(Long olderId, long newId, long customFieldId, Set<Long> issueIdList) {
        if (CollectionUtils.isEmpty(issueIdList)) {
            logger.error("There are no issues to be updated");
            return;
        }

        // Iterables.partition yields consecutive lists of up to 1000 ids. For example, 2500 ids
        // run as three UPDATEs of 1000, 1000 and 500. Which ids share a batch follows the set's
        // iteration order.
        final int PER_BATCH = 1000;
        StreamSupport.stream(Iterables.partition(issueIdList, PER_BATCH).spliterator(), false)
                .forEach(idsPartition -> updateTestTypeBatch(olderId, newId, customFieldId, idsPartition));
    }

    /**
     * Each {name} placeholder is filled by StringSubstitutor from variableList. customFieldId is
     * concatenated into the template directly instead of being substituted.
     */
    private void updateTestTypeBatch(Long olderId, long newId, long customFieldId, List<Long> issueIdList) {
        final String updateQueryFormat = "UPDATE {customFieldValueTable} SET {testTypeColumn} = {newId}"
                + " WHERE {customFieldValueTable}.{testTypeColumn} {previousIdClause}"
                + " AND {customFieldValueTable}.{customfield} = " + customFieldId
                + " AND {issuesInClause}";

        final Map<String, String> variableList = new HashMap<>();

        String customFieldValueTable = daoContext.getTableName("customfieldvalue");
        variableList.put("customFieldValueTable", customFieldValueTable);
        variableList.put("testTypeColumn", daoContext.getColumnName("STRINGVALUE"));
        variableList.put("customfield", daoContext.getColumnName("CUSTOMFIELD"));
        String issueColumn = daoContext.getColumnName("issue");
        // buildInClause qualifies the issue column with the table name, matching the
        // table-qualified columns elsewhere in the template.
        variableList.put("issuesInClause", daoContext.buildInClause(customFieldValueTable + "." + issueColumn, issueIdList));
        variableList.put("newId", ResultSetHelper.toSqlValue(newId));
        // A null olderId selects rows with no value through IS NULL, because = NULL matches no row
        // in SQL.
        variableList.put("previousIdClause", olderId == null ? "IS NULL" : " = " + ResultSetHelper.toSqlValue(olderId));

        // The start time is used only for the elapsed-milliseconds debug log after the update.
        long startTime = System.nanoTime();

        StringBuilder updateQuery = new StringBuilder(StringSubstitutor.replace(updateQueryFormat, variableList, "{", "}"));
        logger.debug("~^~^~^~^ #### Updating custom field table query: {}", updateQuery);
        daoContext.executeUpdate(updateQuery);

        logger.debug("~^~^~^~^ #### Finished updating custom field table. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }

    private Optional<String> getIssueTypeId(RavenIssueType type) {
        // Empty when the service has no issue type for the given type, so callers see no id
        // instead of null.
        return Optional.ofNullable(issueTypeService.getIssueType(type)).map(IssueConstant::getId);
    }

    private int countByIssueTypeId(String issueTypeId) {
        return countByIssueType(issueTypeId).orElse(0);
    }

    /**
     * Option ids come from customTestTypeManager by the type's kind name, not from
     * findOptionIdsByTestType. No options gives a known 0, while a missing Test issue type or
     * entity manager gives an empty Optional.
     */
    private Optional<Integer> countByTestTypeAndField(TestType testType, CustomField customField) {
        Set<Long> optionsIds = customTestTypeManager.findOptionIds(testType.getKind().getName(), customField);
        if (CollectionUtils.isEmpty(optionsIds)) {
            return Optional.of(0);
        }

        IssueType issueType = issueTypeService.getIssueType(RavenIssueType.TEST);
        if (issueType == null) {
            logger.error("Issue Type Test not found");
            return Optional.empty();
        }

        if (ActiveObjectsUtil.getEntityManager(activeObjects) == null) {
            logger.error("Unable to get entity manager");
            return Optional.empty();
        }

        StringBuilder query = new StringBuilder();
        // The shared FROM/JOIN/WHERE tail follows the alias, giving SELECT COUNT(*) total_count
        // FROM the issue table joined with customfieldvalue. COUNT(*) counts joined rows.
        query.append("SELECT COUNT(*) ").append(daoContext.getAliasKeyword())
                .append("total_count")
                .append(buildIssueIdsQuery(optionsIds, issueType.getId(), customField.getIdAsLong()));

        return daoContext.executeQuery(query, this::readTotalCount, Optional.of(0));
    }

    private Optional<Integer> countByCustomFieldValue(Long fieldValue, Long customFieldId) {
        // Unlike the other count queries, this one is run without first checking for an entity
        // manager.
        StringBuilder query = new StringBuilder().append("SELECT COUNT(*) ").append(daoContext.getAliasKeyword())
                .append(countAlias).append(" FROM ").append(daoContext.getTableName("customfieldvalue")).append(" WHERE ")
                .append(daoContext.getColumnName("CUSTOMFIELD")).append(" = '").append(customFieldId).append("' AND ")
                .append(daoContext.getColumnName("STRINGVALUE")).append(" = '").append(fieldValue).append("'");

        return daoContext.executeQuery(query, this::readOptionCount, Optional.of(0));
    }

    /**
     * Reads the count by the countAlias label. No row or a SQLException yields an empty Optional.
     */
    private Optional<Integer> readOptionCount(ResultSet rs) {
        try {
            if (rs.next()) {
                return Optional.of(rs.getInt(countAlias));
            }
        } catch (SQLException e) {
            logger.error("Error processing test run count query", e);
        }

        return Optional.empty();
    }

    /**
     * Unlike readIssueIds, this keeps duplicates and row order. It also reads the column by the
     * label id.
     */
    private List<Long> readIds(ResultSet rs) {
        try {
            final List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
            return ids;
        } catch (SQLException e) {
            logger.error("Error processing Option ids query", e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<Long> findIssueIdsByTestType(TestType testType) {
        // getCustomFieldSafe already returns an Optional. A missing test type field gives an empty
        // list.
        return CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_TYPE)
                .map(CustomField::getIdAsLong)
                .map(customFieldId -> findIssueIdsByTestTypeAndField(testType, customFieldId))
                .orElse(Collections.emptyList());
    }

    private List<Long> findIssueIdsByTestTypeAndField(TestType testType, long customFieldId) {
        // This takes two queries: option ids from the option table, then the Test issues whose
        // field value is one of those options.
        return findIssueIdsByOptionIds(findOptionIdsByTestType(testType, customFieldId), customFieldId);
    }

    private List<Long> findIssueIdsByOptionIds(List<Long> optionIds, long customFieldId) {
        // No matching options means no issues, so the join query is skipped.
        if (CollectionUtils.isEmpty(optionIds)) {
            return Collections.emptyList();
        }

        IssueType issueType = issueTypeService.getIssueType(RavenIssueType.TEST);
        if (issueType == null) {
            logger.error("Issue Type Test not found");
            return Collections.emptyList();
        }

        if (ActiveObjectsUtil.getEntityManager(activeObjects) == null) {
            logger.error("Unable to get entity manager");
            return Collections.emptyList();
        }

        StringBuilder query = new StringBuilder();
        // Aliasing the selected column as id lets readIds find it by that label, whatever the
        // quoted column name is.
        query.append("SELECT JI.").append(daoContext.getQuotedColumnName("id")).append(daoContext.getAliasKeyword()).append("id")
                .append(buildIssueIdsQuery(optionIds, issueType.getId(), customFieldId));

        return daoContext.executeQuery(query, this::readIds, Collections.emptyList());
    }

    /**
     * The tail starts with a space so it can follow any select list. The inner join keeps only
     * issues that have a value row for this field, compares that row's stringvalue with the option
     * ids, and limits the result to the given issue type.
     */
    private String buildIssueIdsQuery(Collection<Long> optionIds, String issueTypeId, long customFieldId) {
        return " FROM " + daoContext.getJiraIssueTable() + " JI INNER JOIN " + daoContext.getTableName("customfieldvalue") + " CFV"
                + " ON JI." + daoContext.getQuotedColumnName("id") + " = CFV." + daoContext.getColumnName("issue")
                + " WHERE CFV." + daoContext.getColumnName("customfield") + " = '" + customFieldId + "'"
                + " AND CFV." + daoContext.getColumnName("stringvalue") + " IN (" + ResultSetHelper.toSqlList(optionIds) + ")"
                + " AND JI." + daoContext.getQuotedColumnName("issuetype") + " = '" + issueTypeId + "'";
    }
}
