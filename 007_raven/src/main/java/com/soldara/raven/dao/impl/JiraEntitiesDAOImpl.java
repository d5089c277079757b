/*
 * Runs hand-built SQL against Jira's own tables to read project IDs, find and remove repeated
 * field entries within a screen tab, list property rows by key prefix, and match screens or screen
 * schemes by name prefix. Table and column names are quoted through DAOContext. Most queries go to
 * daoContext.executeQuery together with a private parse method that turns the ResultSet into a set
 * or list. The cleanup path works differently: deleteDuplicatedCustomFields calls
 * findDuplicatedCustomFields, then findFirstScreenTabCustomFields, then runs one DELETE per result
 * over connections from the ActiveObjects EntityManager's provider.
 */
package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Sets;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.dao.JiraEntitiesDAO;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraEntitiesDAOImpl implements JiraEntitiesDAO {

    private static final Logger log = LoggerFactory.getLogger(JiraEntitiesDAOImpl.class);

    /**
     * Source of the EntityManager whose provider supplies raw JDBC connections for the
     * select-first and delete steps.
     */
    private final ActiveObjects activeObjects;
    /**
     * Quotes identifiers and values for the current database and runs the read queries that go
     * through executeQuery.
     */
    private final DAOContext daoContext;

    public JiraEntitiesDAOImpl(ActiveObjects activeObjects, DAOContext daoContext) {
        this.activeObjects = activeObjects;
        this.daoContext = daoContext;
    }

    @Override
    public Set<Long> getProjectIds() {

        log.debug("Getting al Jira Project IDs...");

        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("select ").append(daoContext.quoteColumn("id"))
                .append(" FROM ").append(daoContext.quoteTable("project"));

        log.debug("Query: {}", sbSQL);

        // An empty set is passed as the third argument next to the parser.
        return daoContext.executeQuery(sbSQL, this::parseProjectIds, Collections.emptySet());
    }

    private Set<Long> parseProjectIds(ResultSet rs) {
        try {
            Set<Long> projectIds = Sets.newHashSet();

            while (rs.next()) {
                Object id = rs.getObject(1);
                // Null or blank ids are skipped. A non-numeric value makes Long.valueOf throw
                // NumberFormatException, which the SQLException catch below does not handle.
                if (id != null && StringUtils.isNotBlank(id.toString())) {
                    projectIds.add(Long.valueOf(id.toString()));
                }
            }

            return Collections.unmodifiableSet(projectIds);
        } catch (SQLException e) {
            log.error("Error processing Project IDs query.", e);
            return Collections.emptySet();
        }
    }

    @Override
    public List<Pair<Long, String>> findDuplicatedCustomFields() {
        log.debug("Search for duplicated custom fields in screens");

        ActiveObjectsUtil.getEntityManager(activeObjects);

        StringBuilder sbSQL = new StringBuilder();
        // Groups every (tab, field) pair without a HAVING clause, so single-entry groups come back
        // too and parseDuplicatedCustomFields drops them; the aliases here are the column labels
        // that parser reads.
        sbSQL
                .append("select ")
                .append("f." + daoContext.quoteColumn("fieldscreentab")).append(" AS SCREEN_TAB ")
                .append(",")
                .append("f." + daoContext.quoteColumn("fieldidentifier")).append(" AS CUSTOM_FIELD ")
                .append(",")
                .append(" COUNT(*) AS CF_COUNT")
                .append(" FROM ").append(daoContext.fullTableName("fieldscreenlayoutitem")).append(" f ")
                .append(" GROUP BY ").append(" f." + daoContext.quoteColumn("fieldscreentab")).append(", ").append("f." + daoContext.quoteColumn("fieldidentifier"));

        log.debug("Query: {}", sbSQL.toString());

        return daoContext.executeQuery(sbSQL, this::parseDuplicatedCustomFields, Collections.emptyList());
    }

    @Override
    public void deleteDuplicatedCustomFields() {

        List<Pair<Long, String>> duplicatedCustomFields = findDuplicatedCustomFields();

        EntityManager em = ActiveObjectsUtil.getEntityManager(activeObjects);

        // All first appearances are collected before any DELETE runs, so the lookups see the table
        // before cleanup.
        List<Triple<Long, String, Integer>> firstAppearanceCustomFields = findFirstScreenTabCustomFields(duplicatedCustomFields);
        for (Triple<Long, String, Integer> cf : firstAppearanceCustomFields) {
            Long fstCF_Screen = cf.getLeft();
            String fstCF_Field_Id = cf.getMiddle();
            Integer fstCF_Sequence = cf.getRight();

            // keep only the first appearance of the custom field in the screen tab
            StringBuilder sql = new StringBuilder();
            // Example: tab 10 holds field customfield_1 at sequences 2, 5 and 7; the lookup
            // returned sequence 2, so this deletes the rows at 5 and 7 and keeps the one at 2.
            sql.append("DELETE FROM ").append(daoContext.fullTableName("fieldscreenlayoutitem"));
            sql.append(" where ");
            sql.append(daoContext.quoteColumn("fieldscreentab")).append(" = ").append("'").append(fstCF_Screen).append("'");
            sql.append(" and ");
            sql.append(daoContext.quoteColumn("fieldidentifier")).append(" = ").append("'").append(fstCF_Field_Id).append("'");
            sql.append(" and ");
            sql.append(daoContext.quoteColumn("sequence")).append(" not in (").append(fstCF_Sequence).append(")");


            // Each delete gets its own connection and statement, closed by try-with-resources; on
            // a SQLException the wrapped RuntimeException stops the loop, so triples after the
            // failing one are not processed.
            try (final Connection connection = em.getProvider().getConnection();
                 final PreparedStatement statement = em.getProvider().preparedStatement(connection, sql))
            {
                statement.executeUpdate();
            } catch (SQLException e) {
                log.error("Error executing SQL delete statement", e);
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Returns at most one triple per input pair, holding the row with the lowest sequence; a pair
     * that matches no rows contributes nothing, so the result can be shorter than the input.
     */
    private List<Triple<Long, String, Integer>> findFirstScreenTabCustomFields(List<Pair<Long, String>> customFieldsInfoList) {
        log.debug("getFirstScreenTabCustomFieldWithSequence");

        EntityManager em = ActiveObjectsUtil.getEntityManager(activeObjects);

        List<Triple<Long, String, Integer>> cfResultList = new ArrayList<>();
        for (Pair<Long, String> cfInfoPairs : customFieldsInfoList) {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM ").append(daoContext.fullTableName("fieldscreenlayoutitem")).append(" WHERE ");
            sql.append(daoContext.quoteColumn("fieldscreentab")).append(" = ").append("'").append(cfInfoPairs.getLeft()).append("'").append(" AND ");
            sql.append(daoContext.quoteColumn("fieldidentifier")).append(" = ").append("'").append(cfInfoPairs.getRight()).append("'");
            sql.append(" ORDER BY ");
            // Ascending order puts the lowest sequence first, which is the only row read below.
            sql.append(daoContext.quoteColumn("sequence")).append(" ASC");

            log.debug("Query to get first appearance of CF: {}" , sql.toString());

            try (final Connection connection = em.getProvider().getConnection();
                 final PreparedStatement statement = em.getProvider().preparedStatement(connection, sql)) {
                ResultSet resultSet = statement.executeQuery();
                // The break after the first add makes this loop read a single row.
                while(resultSet.next())
                {
                    cfResultList.add(Triple.of(
                            resultSet.getLong("fieldscreentab"),
                            resultSet.getString("fieldidentifier"),
                            resultSet.getInt("sequence")));
                    break;
                }
            } catch (SQLException e) {
                log.error("Error executing Custom Field SQL Select statement", e);
                throw new RuntimeException(e);
            }

        }
        return cfResultList;
    }

    /**
     * Keeps only groups whose CF_COUNT is above 1: a group counted 3 yields one (SCREEN_TAB,
     * CUSTOM_FIELD) pair, while a group counted 1 is skipped.
     */
    private List<Pair<Long, String>> parseDuplicatedCustomFields(ResultSet rs) {
        try {
            log.debug("Get Rows With more than one custom field per Screen");

            List<Pair<Long, String>> cfInfoList = new ArrayList<>();

            while (rs.next()) {
                // check if every screen has just one Custom Field with Same ID
                long sumRows = rs.getLong("CF_COUNT");
                if ( sumRows > 1) {
                    log.debug("Having count with: {}", rs.getLong("CF_COUNT"));
                    cfInfoList.add(Pair.of(rs.getLong("SCREEN_TAB"),rs.getString("CUSTOM_FIELD")));
                }
            }

            return cfInfoList;
        } catch (SQLException e) {
            log.error("Error processing duplicated Customfields query {}", e);
            return Collections.emptyList();
        }

    }

    @Override
    public List<Pair<Long, String>> findHistoricalProgressProperties() {
        log.debug("Search historical report progress bar than should not exist");

        // SELECT * FROM propertyentry WHERE "PROPERTY_KEY" LIKE 'com.soldara.raven:historical-progress%'
        StringBuilder sbSQL = new StringBuilder();
        // quoteValue wraps the pattern as a literal; the trailing % makes LIKE a prefix match on
        // the property key.
        sbSQL.append("SELECT * ").append(" FROM ").append(daoContext.fullTableName("propertyentry")).append(" WHERE ")
                .append(daoContext.quoteColumn("property_key"))
                .append(" LIKE ")
                .append(daoContext.quoteValue("com.soldara.raven:historical-progress%"));

        log.debug("Query: {}", sbSQL.toString());

        // The same empty-result pattern as the other reads, with parsePropertyEntries producing
        // (ID, PROPERTY_KEY) pairs.
        return daoContext.executeQuery(sbSQL, this::parsePropertyEntries, Collections.emptyList());
    }

    @Override
    public Set<String> findScreensByName(String screenName) {
        // SELECT * FROM "fieldscreen" WHERE "NAME" LIKE 'Bug Screen%'
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("SELECT * ")
                .append(" FROM ").append(daoContext.fullTableName("fieldscreen"))
                .append(" WHERE ")
                .append(daoContext.quoteColumn("name"))
                .append(" LIKE ")
                .append("'").append(StringUtils.replace(screenName, "'", "''")).append("%'");

        log.debug("Query to get screens by name: {}", sbSQL);

        return daoContext.executeQuery(sbSQL, this::parseScreenNames, Collections.emptySet());
    }

    @Override
    public Set<String> findScreenSchemesByName(String screenSchemeName) {
        // SELECT * FROM "fieldscreenscheme" WHERE "NAME" LIKE 'Default Scheme%'
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("SELECT * ")
                .append(" FROM ").append(daoContext.fullTableName("fieldscreenscheme"))
                .append(" WHERE ")
                .append(daoContext.quoteColumn("name"))
                .append(" LIKE ")
                .append("'").append(StringUtils.replace(screenSchemeName, "'", "''")).append("%'");

        log.debug("Query to get screens schemes by name: {}", sbSQL);

        // Reuses parseScreenNames because both tables expose the name in a NAME column.
        return daoContext.executeQuery(sbSQL, this::parseScreenNames, Collections.emptySet());
    }

    private List<Pair<Long, String>> parsePropertyEntries(ResultSet rs) {
        try {
            log.debug("Get Rows from PropertyEntry");

            List<Pair<Long, String>> propertyEntriesList = new ArrayList<>();

            while (rs.next()) {
                // Reads the ID and PROPERTY_KEY columns by label, so SELECT * must return columns
                // with those names.
                propertyEntriesList.add(Pair.of(rs.getLong("ID"),rs.getString("PROPERTY_KEY")));
            }

            return propertyEntriesList;
        } catch (SQLException e) {
            log.error("Error processing Historical PropertyEntryRows query {}", e);
            return Collections.emptyList();
        }
    }

    private Set<String> parseScreenNames(ResultSet rs) {

        try {
            // A HashSet collapses screens that share a name into one entry, so the count of names
            // can be lower than the count of matching rows.
            Set<String> screensList = new HashSet<>();

            while (rs.next()) {
                screensList.add(rs.getString("NAME"));
            }

            return screensList;
        } catch (SQLException e) {
            log.error("Error processing query", e);
            return Collections.emptySet();
        }

    }
}
