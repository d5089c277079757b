/*
 * Static helpers that build and run raw SQL against ActiveObjects tables and adapt that SQL to the
 * database in use. Most methods call getDatabaseTypeOfSystemInfo for the database type string, and
 * some also check the ActiveObjects plugin version, to choose identifier quoting and a batch size.
 * They then either pass a where-clause to ActiveObjects find, count or deleteWithSQL, or get an
 * EntityManager from getEntityManager and run JDBC statements on a connection from its
 * DatabaseProvider. Large identifier lists are split into chunks, and the per-chunk results are
 * summed or concatenated. The only mutable static state is the em field, which getEntityManager
 * reads.
 */
package com.soldara.raven.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.soldara.raven.model.DbProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the throwing private constructor prevents any instance from being
 * created.
 */
public final class ActiveObjectsUtil {

    //ORACLE support till 1000 values for IN query
    public static final int ORACLE_MAX_IN = 1_000;

    //MSSQL support till 1000 values for IN query
    public static final int MSSQL_MAX_IN = 1_000;

    /**
     * Chunk size used when the database is not Oracle. findWithStringList also uses the MSSQL
     * limit.
     */
    public static final int PARAMS_BATCH_SIZE = 10_000;
    private static final Logger LOG = LoggerFactory.getLogger(ActiveObjectsUtil.class);
    /**
     * These are lowercase substrings matched with contains against the lowercased database type,
     * so any type string that contains "postgres" counts as Postgres.
     */
    private static final String POSTGRES = "postgres";
    private static final String MYSQL = "mysql";
    private static final String ORACLE = "oracle";
    private static final String SQLSERVER = "mssql";
    /**
     * Plugin key used to read the installed ActiveObjects version for the two version checks.
     */
    private static final String ACTIVE_OBJECTS_PLUGIN_KEY = "com.atlassian.activeobjects.activeobjects-plugin";

    /**
     * getEntityManager returns this value directly whenever it is non-null, before it looks up a
     * DbProvider.
     */
    private static EntityManager em = null;

    /**
     * Throwing here, and not just keeping the constructor private, also stops instantiation
     * through reflection.
     */
    private ActiveObjectsUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the rows whose column matches one of the identifiers, optionally narrowed by
     * whereClause, through ActiveObjects deleteWithSQL, and returns the total number of rows
     * deleted. The identifiers are joined as plain text without quotes, so they must be values
     * that are valid SQL literals as written, such as numbers.
     */
    public static <T extends RawEntity<K>, K> int deleteWithSQL(final ActiveObjects ao, final Class<T> entityType,
                                                                final String whereClause, final String column, final Object... identifiers) {

        // A null or empty identifier array returns 0 without running any statement, because an
        // empty IN list would not be valid SQL.
        if (identifiers == null || identifiers.length == 0) {
            return 0;
        }

        // With column ISSUE_ID the template is "ISSUE_ID in (%s)". The column is wrapped in double
        // quotes only on Postgres with an ActiveObjects version below 0.24.0.
        final String tmpl = quoteColumnForDeleteWithSQLCriteria(column) + " in (%s)";
        String whereClausePropagate = "";
        // A blank or null whereClause adds nothing. Otherwise it is followed by " and " so that
        // the IN condition can be appended, for example "A = 1 and ISSUE_ID in (1, 2, 3)".
        if (whereClause == null || whereClause.trim().isEmpty()) {
            whereClausePropagate = "";
        } else {
            whereClausePropagate = whereClause + " and ";
        }

        // Oracle caps IN lists at 1,000 entries. Every other database uses 10,000 here, including
        // SQL Server, which findWithStringList treats differently.
        final int paramBatchSize = isOracle() ? ORACLE_MAX_IN : PARAMS_BATCH_SIZE;

        // For larger numbers of identifiers the delete SQL is chunked into multiple statements.
        if (identifiers.length > paramBatchSize) {
            // For example, 2,500 identifiers on Oracle exceed the 1,000 limit and take this
            // branch, with one DELETE run for each chunk returned by ArrayUtils.splitArray.
            Object[][] chunks = ArrayUtils.splitArray(identifiers, paramBatchSize);
            int deleted = 0;
            for (Object[] chunk : chunks) {
                String sql = String.format(tmpl, Joiner.on(", ").join(chunk));
                LOG.debug("        ^^^^^^^^^^^ Deleting WHERE {} IN chunk of {} from '{}'...", column, chunk.length,
                        entityType.getSimpleName());
                // Each chunk runs as a separate statement, so the deleted counts are added up. If
                // a later chunk fails, the rows deleted by earlier chunks stay deleted unless the
                // caller rolls back.
                deleted += ao.deleteWithSQL(entityType, whereClausePropagate + sql);
            }
            return deleted;
        } else {
            // Joiner throws on a null identifier, so null entries must not be passed.
            String sql = String.format(tmpl, Joiner.on(", ").join(identifiers));
            LOG.debug("        ^^^^^^^^^^^ Deleting WHERE {} IN chunk of {} from '{}'...", column, identifiers.length,
                    entityType.getSimpleName());
            return ao.deleteWithSQL(entityType, whereClausePropagate + sql);
        }
    }

    /**
     * Same as the overload above, with no extra where condition.
     */
    public static <T extends RawEntity<K>, K> int deleteWithSQL(final ActiveObjects ao,
                                                                final Class<T> entityType, final String column, final Object... identifiers) {
        return ActiveObjectsUtil.deleteWithSQL(ao, entityType, null, column, identifiers);
    }

    /**
     * Deletes every main-table row that has no matching row in the relationship table, found with
     * a left join where the relationship column is NULL, and returns the number of rows removed.
     */
    public static <T1 extends RawEntity<K>, T2 extends RawEntity<K>, K> int deleteWithSQLUsingLeftJoin(
            final ActiveObjects ao,
            final Class<T1> mainEntityType,
            final Class<T2> relationshipEntityType,
            final String mainEntityId,
            final String relationshipEntityId) {

        // No EntityManager means no DbProvider row exists, so nothing is deleted and 0 is
        // returned.
        EntityManager entityManager = getEntityManager(ao);
        if (entityManager == null) {
            return 0;
        }

        final DatabaseProvider provider = entityManager.getProvider();
        final String mainEntityTable = provider.withSchema(entityManager.getTableNameConverter().getName(mainEntityType));
        final String relationshipEntityTable = provider.withSchema(entityManager.getTableNameConverter().getName(relationshipEntityType));
        // Oracle does not accept AS before a table alias, so the prefix is dropped there. Every
        // other database writes "main AS M".
        String preFix = "AS ";
        if (isOracle()) {
            preFix = "";
        }
        StringBuilder sql = new StringBuilder();
        // Postgres and Oracle do not accept the multi-table "DELETE M FROM ... JOIN" form, so they
        // delete by id with IN over a subquery that selects the orphaned M ids. Other databases,
        // such as MySQL and SQL Server, use the join form in the else branch.
        if (isPostgres() || isOracle()) {
            sql.append("DELETE FROM ")
                    .append(entityManager.getProvider().withSchema(entityManager.getNameConverters().getTableNameConverter().getName(mainEntityType)))
                    .append(" WHERE ")
                    .append(provider.processID(mainEntityId))
                    .append(" IN(SELECT M.")
                    .append(provider.processID(mainEntityId))
                    .append(" FROM ")
                    .append(mainEntityTable)
                    .append(" ")
                    .append(preFix)
                    .append("M LEFT JOIN ")
                    .append(relationshipEntityTable)
                    .append(" ")
                    .append(preFix)
                    .append("R ON M.")
                    .append(provider.processID(mainEntityId))
                    .append(" = R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" WHERE R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" IS NULL)");
        } else {
            // The join form deletes through the alias M directly. It yields the same orphan set as
            // the subquery form, without a nested select.
            sql.append("DELETE M FROM ")
                    .append(entityManager.getProvider().withSchema(entityManager.getNameConverters().getTableNameConverter().getName(mainEntityType)))
                    .append(" ")
                    .append(preFix)
                    .append("M LEFT JOIN ")
                    .append(provider.withSchema(entityManager.getTableNameConverter().getName(relationshipEntityType)))
                    .append(" ")
                    .append(preFix)
                    .append("R ON M.")
                    .append(provider.processID(mainEntityId))
                    .append(" = R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" WHERE R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" IS NULL");
        }
        LOG.debug("        ^^^^^^^^^^^ preparing to execute query : {}", sql);
        // The statement runs on its own JDBC connection from the provider, outside ActiveObjects,
        // so the ActiveObjects entity cache is not updated.
        return executeDeleteWithSQLUsingLeftJoin(entityManager, sql.toString());
    }

    /**
     * Same orphan delete as deleteWithSQLUsingLeftJoin, further limited to main rows whose column
     * is in values. values is a ready-made comma-separated literal list such as "1, 2, 3" and is
     * inserted into the SQL exactly as given.
     */
    public static <T1 extends RawEntity<K>, T2 extends RawEntity<M>, K, M> int deleteWithSQLUsingLeftJoinWithColumnInValues(
            final ActiveObjects ao,
            final Class<T1> mainEntityType,
            final Class<T2> relationshipEntityType,
            final String mainEntityId,
            final String relationshipEntityId,
            final String column,
            final String values
    ) {

        EntityManager entityManager = getEntityManager(ao);
        if (entityManager == null) {
            return 0;
        }

        final DatabaseProvider provider = entityManager.getProvider();
        final String mainEntityTable = provider.withSchema(entityManager.getTableNameConverter().getName(mainEntityType));
        final String relationshipEntityTable = provider.withSchema(entityManager.getTableNameConverter().getName(relationshipEntityType));
        String preFix = "AS ";
        if (isOracle()) {
            preFix = "";
        }
        StringBuilder sql = new StringBuilder();
        // In the subquery form the extra IN condition sits inside the subquery, so the closing
        // parenthesis of the subquery is appended after the values list.
        if (isPostgres() || isOracle()) {
            sql.append("DELETE FROM ")
                    .append(entityManager.getProvider().withSchema(entityManager.getNameConverters().getTableNameConverter().getName(mainEntityType)))
                    .append(" WHERE ")
                    .append(provider.processID(mainEntityId))
                    .append(" IN(SELECT M.")
                    .append(provider.processID(mainEntityId))
                    .append(" FROM ")
                    .append(mainEntityTable)
                    .append(" ")
                    .append(preFix)
                    .append("M LEFT JOIN ")
                    .append(relationshipEntityTable)
                    .append(" ")
                    .append(preFix)
                    .append("R ON M.")
                    .append(provider.processID(mainEntityId))
                    .append(" = R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" WHERE R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" IS NULL")
                    .append(" AND M.")
                    .append(provider.processID(column))
                    .append(" IN (" + values + ")")
                    .append(")");
        } else {
            // In the join form the IN condition is appended directly to the WHERE clause of the
            // DELETE.
            sql.append("DELETE M FROM ")
                    .append(entityManager.getProvider().withSchema(entityManager.getNameConverters().getTableNameConverter().getName(mainEntityType)))
                    .append(" ")
                    .append(preFix)
                    .append("M LEFT JOIN ")
                    .append(provider.withSchema(entityManager.getTableNameConverter().getName(relationshipEntityType)))
                    .append(" ")
                    .append(preFix)
                    .append("R ON M.")
                    .append(provider.processID(mainEntityId))
                    .append(" = R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" WHERE R.")
                    .append(provider.processID(relationshipEntityId))
                    .append(" IS NULL")
                    .append(" AND M.")
                    .append(provider.processID(column))
                    .append(" IN (" + values + ")");
        }
        LOG.debug("        ^^^^^^^^^^^ preparing to execute query : {}", sql);
        return executeDeleteWithSQLUsingLeftJoin(entityManager, sql.toString());
    }

    /**
     * Shared runner for both left-join deletes. try-with-resources closes the statement and then
     * the connection, even when executeUpdate throws. An SQLException is logged and rethrown
     * unchecked.
     */
    private static int executeDeleteWithSQLUsingLeftJoin(EntityManager entityManager, String query) {

        try (Connection conn = entityManager.getProvider().getConnection();
             PreparedStatement statement = entityManager.getProvider().preparedStatement(conn, query)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            LOG.error("Error executing SQL delete statement", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the main-table rows that have no matching relationship row, using the same join that
     * deleteWithSQLUsingLeftJoin uses on non-Postgres, non-Oracle databases. This lets a caller
     * learn how many rows a delete would remove.
     */
    public static <T1 extends RawEntity<K>, T2 extends RawEntity<K>, K> int getCountWithSQLUsingLeftJoin(
            final ActiveObjects ao,
            final Class<T1> mainEntityType,
            final Class<T2> relationshipEntityType,
            final String mainEntityId,
            final String relationshipEntityId) {

        // Returns 0 when no EntityManager is available, so a missing DbProvider looks like "no
        // orphans" to callers.
        EntityManager entityManager = getEntityManager(ao);
        if (entityManager == null) {
            return 0;
        }

        final DatabaseProvider provider = entityManager.getProvider();
        String query = getCountWithSQLUsingLeftJoinQueryString(entityManager, provider,
                mainEntityType, relationshipEntityType, mainEntityId, relationshipEntityId);
        LOG.debug("        ^^^^^^^^^^^ preparing to execute query : {}", query);
        return executeSelectCount(entityManager, query);
    }

    /**
     * Same orphan count, limited to main rows whose column is in the raw values list.
     */
    public static <T1 extends RawEntity<K>, T2 extends RawEntity<M>, K, M> int getCountWithSQLUsingLeftJoinWithColumnInValues(
            final ActiveObjects ao,
            final Class<T1> mainEntityType,
            final Class<T2> relationshipEntityType,
            final String mainEntityId,
            final String relationshipEntityId,
            final String column,
            final String values) {

        EntityManager entityManager = getEntityManager(ao);
        if (entityManager == null) {
            return 0;
        }

        final DatabaseProvider provider = entityManager.getProvider();
        StringBuilder sql = new StringBuilder();
        sql.append(getCountWithSQLUsingLeftJoinQueryString(entityManager, provider, mainEntityType, relationshipEntityType,
                mainEntityId, relationshipEntityId));
        // This works only because the base query ends with "IS NULL" and has no closing
        // parenthesis, so further AND conditions can follow it.
        sql.append(" AND M.")
                .append(provider.processID(column))
                .append(" IN (").append(values).append(")");
        LOG.debug("        ^^^^^^^^^^^ preparing to execute query : {}", sql);
        return executeSelectCount(entityManager, sql.toString());
    }

    /**
     * Builds "SELECT Count(*) FROM main AS M LEFT JOIN rel AS R ON M.id = R.ref WHERE R.ref IS
     * NULL", with AS omitted on Oracle and every column passed through provider.processID.
     */
    private static <T1 extends RawEntity<K>, T2 extends RawEntity<M>, K, M> String getCountWithSQLUsingLeftJoinQueryString(
            final EntityManager entityManager,
            final DatabaseProvider provider,
            final Class<T1> mainEntityType,
            final Class<T2> relationshipEntityType,
            final String mainEntityId,
            final String relationshipEntityId) {
        String preFix = "AS ";
        if (isOracle()) {
            preFix = "";
        }

        StringBuilder sql = new StringBuilder();
        // Both table names get the schema prefix from withSchema, so the query also works when
        // ActiveObjects tables live in a non-default schema.
        sql.append("SELECT Count(*) FROM ")
                .append(provider.withSchema(entityManager.getNameConverters().getTableNameConverter().getName(mainEntityType)))
                .append(" ")
                .append(preFix)
                .append("M LEFT JOIN ")
                .append(provider.withSchema(entityManager.getTableNameConverter().getName(relationshipEntityType)))
                .append(" ")
                .append(preFix)
                .append("R ON M.")
                .append(provider.processID(mainEntityId))
                .append(" = R.")
                .append(provider.processID(relationshipEntityId))
                .append(" WHERE R.")
                .append(provider.processID(relationshipEntityId))
                .append(" IS NULL");
        return sql.toString();
    }

    /**
     * Runs a query that must return one row and reads column 1 of that row as an int. A count
     * query always returns exactly one row, so the first row is the answer.
     */
    public static int executeSelectCount(EntityManager entityManager, String query) {
        try (Connection conn = entityManager.getProvider().getConnection();
             PreparedStatement statement = entityManager.getProvider().preparedStatement(conn, query)) {
            try (ResultSet resultSet = statement.executeQuery()) {
                // An empty result set throws a RuntimeException. It is not an SQLException, so
                // neither catch block below wraps or logs it.
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                } else throw new RuntimeException("Invalid Result Set");
            } catch (SQLException e) {
                LOG.error("Error with result set", e);
                // The SQLException is logged here and then rethrown to the outer catch, which logs
                // it a second time and wraps it in a RuntimeException.
                throw e;
            }
        } catch (SQLException e) {
            LOG.error("Error executing Select Count query", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds entities whose column matches one of the string identifiers, combined with
     * whereClause. The values are bound as statement parameters and are not embedded in the SQL
     * text.
     */
    public static <T extends RawEntity<K>, K> List<T> findWithStringList(final ActiveObjects ao,
                                                                         final Class<T> entityType,
                                                                         final String whereClause,
                                                                         final String column,
                                                                         final Set<String> identifiers) {
        // A null or empty set returns an empty list and does not look up an EntityManager.
        if (CollectionUtils.isEmpty(identifiers)) {
            return Collections.emptyList();
        }
        // Unlike the count and delete helpers, a missing EntityManager throws here instead of
        // returning an empty result.
        final EntityManager entityManager = getEntityManager(ao);
        if (entityManager == null) {
            LOG.error("Error to load Entity Manager");
            throw new ActiveObjectsException("Error to load Entity Manager");
        }
        // The column is quoted by the ActiveObjects provider, not by the quote helpers in this
        // class.
        final String quotedColumn = entityManager.getProvider().processID(column);
        return resolveFindStringList(ao, entityType, quotedColumn, whereClause, identifiers);
    }

    private static <T extends RawEntity<K>, K> List<T> resolveFindStringList(
            final ActiveObjects ao,
            final Class<T> entityType,
            final String column,
            final String whereClause,
            final Set<String> identifiers
    ) {
        // Both Oracle and SQL Server are held to 1,000 values per query here, and other databases
        // to 10,000.
        final int paramBatchSize = isOracle() ? ORACLE_MAX_IN : (isMSSQL() ? MSSQL_MAX_IN : PARAMS_BATCH_SIZE);
        if (identifiers.size() > paramBatchSize) {
            // Iterables.partition cuts the set, in its iteration order, into consecutive lists of
            // paramBatchSize, with the last list possibly shorter. Each list becomes one find, and
            // flatMap joins the arrays in chunk order.
            return StreamSupport
                    .stream(Iterables.partition(identifiers, paramBatchSize).spliterator(), false)
                    .filter(CollectionUtils::isNotEmpty)
                    .map(chunk -> prepareStatement(column, chunk, whereClause))
                    .map(criteria -> ao.find(entityType, criteria))
                    .flatMap(Arrays::stream)
                    .collect(Collectors.toList());
        } else {
            // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from
            // this result.
            return Arrays.asList(ao.find(entityType, prepareStatement(column, identifiers, whereClause)));
        }
    }

    /**
     * Builds an ActiveObjects Query whose where-clause holds one placeholder per id, with the ids
     * passed in the same order so that each ? binds to the matching value.
     */
    private static Query prepareStatement(String column, Collection<String> validatedIds, String whereClause) {
        // whereClause is joined with " and " unconditionally, so it must be a complete condition.
        // For example, "X = 1" with two ids gives "X = 1 and COL IN (?,?)".
        final String tmpl = whereClause + " and " + column + " IN (" + generatePlaceHolders(validatedIds) + ")";
        return Query.select().where(tmpl, validatedIds.toArray());
    }

    /**
     * Returns SQL fragments such as "COL in (1, 2, 3)", one per chunk, for callers to place in
     * their own where-clauses. It runs nothing against the database.
     */
    public static Set<String> generateInClauses(final ActiveObjects ao,
                                                final String column,
                                                final Collection<Long> identifiers) {
        if (CollectionUtils.isEmpty(identifiers)) {
            return Collections.emptySet();
        }
        final EntityManager entityManager = getEntityManager(ao);
        if (entityManager == null) {
            LOG.error("Error to load Entity Manager");
            throw new ActiveObjectsException("Error to load Entity Manager");
        }
        final DatabaseProvider provider = entityManager.getProvider();
        // The Long identifiers are written as plain text, which suits numeric columns without
        // needing quotes.
        final String tmpl = provider.processID(column) + " in (%s)";
        final int paramBatchSize = isOracle() ? ORACLE_MAX_IN : PARAMS_BATCH_SIZE;
        if (identifiers.size() > paramBatchSize) {
            // Collectors.toSet does not keep the chunk order, and two chunks that produce the same
            // text collapse into one entry.
            return StreamSupport
                    .stream(Iterables.partition(identifiers, paramBatchSize).spliterator(), false)
                    .filter(CollectionUtils::isNotEmpty)
                    .map(chunk -> String.format(tmpl, Joiner.on(", ").join(chunk)))
                    .collect(Collectors.toSet());
        } else {
            // Below the limit, the whole list fits into a single fragment.
            return Collections.singleton(String.format(tmpl, Joiner.on(", ").join(identifiers)));
        }
    }

    /**
     * Finds entities whose column is in the identifiers, plus an optional where condition, using
     * the same quoting, chunking and literal joining as deleteWithSQL.
     */
    public static <T extends RawEntity<K>, K> List<T> findWithList(
            final ActiveObjects ao,
            final Class<T> entityType,
            final String whereClause,
            final String column,
            final Object... identifiers) {

        if (identifiers == null || identifiers.length == 0) {
            return Collections.emptyList();
        }

        // Despite its name, this quoting helper is also used for find queries. It quotes only on
        // Postgres with an ActiveObjects version below 0.24.0.
        final String tmpl = quoteColumnForDeleteWithSQLCriteria(column) + " in (%s)";
        final int paramBatchSize = isOracle() ? ORACLE_MAX_IN : PARAMS_BATCH_SIZE;

        // Each chunk runs as its own find, so an entity matched by two chunks, which can happen
        // only with duplicate identifiers, appears twice.
        if (identifiers.length > paramBatchSize) {
            final List<T> result = new ArrayList<>();
            for (Object[] chunk : ArrayUtils.splitArray(identifiers, paramBatchSize)) {
                String sql = String.format(tmpl, Joiner.on(", ").join(chunk));
                if (whereClause != null && !whereClause.trim().isEmpty()) {
                    sql = whereClause + " and " + sql;
                }
                // ArrayList collects the chunk results in chunk order.
                result.addAll(Arrays.asList(ao.find(entityType, sql)));
            }
            return result;
        } else {
            String sql = String.format(tmpl, Joiner.on(", ").join(identifiers));
            if (whereClause != null && !whereClause.trim().isEmpty()) {
                sql = whereClause + " and " + sql;
            }
            // Single-query result. It is a fixed-size list, unlike the ArrayList returned in the
            // chunked branch.
            return Arrays.asList(ao.find(entityType, sql));
        }
    }

    /**
     * Same behaviour as findWithList, written through operationWithList. combineResults
     * concatenates the list from each chunk.
     */
    public static <T extends RawEntity<K>, K> List<T> findWithListFunctional(
            final ActiveObjects ao,
            final Class<T> entityType,
            final String whereClause,
            final String column,
            final Object... identifiers) {

        return operationWithList(
                Collections.emptyList(),
                sql -> Arrays.asList(ao.find(entityType, sql)),
                whereClause,
                column,
                identifiers
        );
    }

    /**
     * Counts entities whose column is in the identifiers. In the chunked case, combineResults adds
     * the per-chunk counts, so counts of 1,000 and 400 give 1,400.
     */
    public static <T extends RawEntity<K>, K> int countWithList(final ActiveObjects ao, final Class<T> entityType,
                                                                final String whereClause, final String column, final Object... identifiers) {
        return operationWithList(0,
                sql -> ao.count(entityType, sql),
                whereClause,
                column,
                identifiers
        );
    }

    /**
     * Shared chunking loop. It builds the same IN clause as findWithList, applies sqlFunction to
     * each chunk's SQL, and folds the results with combineResults. Null or empty identifiers
     * return defaultValue without calling sqlFunction.
     */
    private static <T> T operationWithList(
            final T defaultValue,
            final Function<String, T> sqlFunction,
            final String whereClause,
            final String column,
            final Object... identifiers
    ) {
        if (identifiers == null || identifiers.length == 0) {
            return defaultValue;
        }

        final String tmpl = quoteColumnForDeleteWithSQLCriteria(column) + " in (%s)";
        final int paramBatchSize = isOracle() ? ORACLE_MAX_IN : PARAMS_BATCH_SIZE;

        if (identifiers.length > paramBatchSize) {
            // Starting from defaultValue means the first combine is 0 plus the first count, or an
            // empty list plus the first list, so the result matches a plain sum or concatenation.
            T result = defaultValue;
            for (Object[] chunk : ArrayUtils.splitArray(identifiers, paramBatchSize)) {
                String sql = String.format(tmpl, Joiner.on(", ").join(chunk));
                if (whereClause != null && !whereClause.trim().isEmpty()) {
                    sql = whereClause + " and " + sql;
                }
                // The type of T is only checked at run time. Types other than Integer and List
                // keep only the last chunk's result.
                result = combineResults(result, sqlFunction.apply(sql));
            }
            return result;
        } else {
            String sql = String.format(tmpl, Joiner.on(", ").join(identifiers));
            if (whereClause != null && !whereClause.trim().isEmpty()) {
                sql = whereClause + " and " + sql;
            }
            return sqlFunction.apply(sql);
        }
    }

    /**
     * Like findWithList, except that each identifier is written as a quoted SQL string literal.
     * This suits text columns.
     */
    public static <T extends RawEntity<K>, K> List<T> findWithListOfStrings(final ActiveObjects ao,
                                                                            final Class<T> entityType,
                                                                            @Nullable final String whereClause,
                                                                            final String column,
                                                                            final String... identifiers) {

        if (identifiers == null || identifiers.length == 0) {
            return Collections.emptyList();
        }

        final String tmpl = quoteColumnForDeleteWithSQLCriteria(column) + " in (%s)";
        final int paramBatchSize = isOracle() ? ORACLE_MAX_IN : PARAMS_BATCH_SIZE;

        if (identifiers.length > paramBatchSize) {
            final List<T> result = new ArrayList<>();
            final Object[][] chunks = ArrayUtils.splitArray(identifiers, paramBatchSize);
            for (int i = 0; i < chunks.length; i++) {
                // Each value is wrapped in single quotes, with embedded single quotes doubled, so
                // it's becomes 'it''s'. A null element becomes the literal 'null' through
                // String.valueOf.
                final String identifiersSql = Stream.of(chunks[i])
                        .map(id -> "'" + String.valueOf(id).replace("'", "''") + "'")
                        .collect(Collectors.joining(","));
                String sql = String.format(tmpl, identifiersSql);
                if (whereClause != null && !whereClause.trim().isEmpty()) {
                    sql = whereClause + " and " + sql;
                }
                result.addAll(Arrays.asList(ao.find(entityType, sql)));
            }
            return result;
        } else {
            // Same literal building as the chunked branch, applied to the whole array.
            final String identifiersSql = Stream.of(identifiers)
                    .map(id -> "'" + String.valueOf(id).replace("'", "''") + "'")
                    .collect(Collectors.joining(","));
            String sql = String.format(tmpl, identifiersSql);
            if (whereClause != null && !whereClause.trim().isEmpty()) {
                sql = whereClause + " and " + sql;
            }
            return Arrays.asList(ao.find(entityType, sql));
        }
    }

    /**
     * Quotes an identifier for the detected database. SQL Server gets double quotes, which are
     * doubled when the ActiveObjects version is strictly between 0.23.3 and 0.28.5. Postgres and
     * Oracle get the name unchanged, and any other known type gets double quotes.
     */
    public static String quote(String inp) {
        final String dbType = getDatabaseTypeOfSystemInfo();
        if (dbType != null) {
            final String db = dbType.toLowerCase();
            // SQL Server is checked first, so a type string containing both substrings is treated
            // as SQL Server.
            if (db.contains(SQLSERVER)) {
                if (isActiveObjectsPluginVersionBuggy1()) {
                    return "\"\"" + inp + "\"\"";
                }
                return "\"" + inp + "\"";
            } else if (db.contains(POSTGRES) || db.contains(ORACLE)) {
                return inp;
            } else {
                return "\"" + inp + "\"";
            }
        }
        // An unknown database type leaves the identifier unchanged.
        return inp;
    }

    /**
     * Only Postgres gets double quotes around a table name. Every other database, and an unknown
     * type, gets the name unchanged.
     */
    public static String quoteTableName(String inp) {
        final String dbType = getDatabaseTypeOfSystemInfo();
        if (dbType != null) {
            final String db = dbType.toLowerCase();
            if (db.contains(POSTGRES)) {
                return "\"" + inp + "\"";
            }
        }
        return inp;
    }

    /**
     * Returns the column in double quotes only when the ActiveObjects version is below 0.24.0 and
     * the database is Postgres. In all other cases the column is returned unchanged.
     */
    public static String quoteColumnForDeleteWithSQLCriteria(String inp) {
        final String dbType = getDatabaseTypeOfSystemInfo();
        if (dbType != null) {
            final String db = dbType.toLowerCase();
            // The version check runs first on every call, including on databases that are not
            // Postgres.
            if (isActiveObjectsPluginVersionBuggy2() && db.contains(POSTGRES)) {
                return "\"" + inp + "\"";
            }
        }
        return inp;
    }

    /**
     * Reads the database type from Jira's system information. It looks up the authentication
     * context and builds a new ExtendedSystemInfoUtilsImpl on each call, so every isOracle,
     * isPostgres or quote call repeats this lookup.
     */
    public static String getDatabaseTypeOfSystemInfo() {
        JiraAuthenticationContext context = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        I18nHelper i18n = context.getI18nHelper();
        ExtendedSystemInfoUtils extendedSystemInfoUtils = new ExtendedSystemInfoUtilsImpl(i18n);
        final SystemInfoUtils systemInfoUtils = extendedSystemInfoUtils.getSystemInfoUtils();
        // The result may be null, and every caller in this class treats null as "no known
        // database".
        return systemInfoUtils.getDatabaseType();
    }

    /**
     * Detects the database type from a JDBC connection through the OfBiz connection factory, not
     * from the system information string used everywhere else in this class.
     */
    public static DatabaseType getDatabaseTypeOfConnection() {
        return new DefaultOfBizConnectionFactory().getDatasourceInfo().getDatabaseTypeFromJDBCConnection();
    }

    /**
     * True only when the installed ActiveObjects version is strictly between 0.23.3 and 0.28.5.
     * For example, 0.25.0 is true, while 0.23.3 and 0.28.5 are both false.
     */
    public static boolean isActiveObjectsPluginVersionBuggy1() {
        try {
            final PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
            final Plugin activeObjectsPlugin = pluginAccessor.getPlugin(ACTIVE_OBJECTS_PLUGIN_KEY);
            String version = activeObjectsPlugin.getPluginInformation().getVersion();
            if (version == null) {
                return false;
            }
            final Version version1 = new Version(version);
            final Version from = new Version(0, 23, 3);
            final Version to = new Version(0, 28, 5);
            // Both comparisons are strict, so the two boundary versions fall outside the range.
            if (version1.compareTo(from) > 0 && version1.compareTo(to) < 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the installed ActiveObjects version is below 0.24.0. For example, 0.23.9 is true
     * and 0.24.0 is false. A null version or any exception gives false.
     */
    public static boolean isActiveObjectsPluginVersionBuggy2() {
        try {
            final PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
            final Plugin activeObjectsPlugin = pluginAccessor.getPlugin(ACTIVE_OBJECTS_PLUGIN_KEY);
            String version = activeObjectsPlugin.getPluginInformation().getVersion();
            if (version == null) {
                return false;
            }
            final Version version1 = new Version(version);
            final Version from = new Version(0, 24, 0);
            // The comparison is strict, so 0.24.0 itself counts as not buggy.
            if (version1.compareTo(from) < 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds n copies of "col = ?" joined by " or ". For n = 3 that gives "col = ? or col = ? or
     * col = ?", and the caller must bind exactly n parameters.
     */
    public static String createBulkOrCriteriaForDeleteWithSQL(final String column, int n) {
        final String quotedColumn = quoteColumnForDeleteWithSQLCriteria(column);
        final String tmpl = quotedColumn + " = ?";
        // n = 0 produces an empty string. A negative n makes the array creation throw
        // NegativeArraySizeException.
        String[] tmpls = new String[n];
        Arrays.fill(tmpls, tmpl);
        return Joiner.on(" or ").join(tmpls);
    }

    /**
     * Retrieves the values of the given columns for the entities of the given type,
     * optionally restricted to rows whose whereColumn is in identifiers.
     *
     * @return IDs
     */
    public static <T extends RawEntity<K>, K> List<Integer[]> selectEntityIdColumnsWithSQL(final ActiveObjects ao,
                                                                                           final Class<T> entityType,
                                                                                           final String[] columns,
                                                                                           final String whereColumn,
                                                                                           final Integer... identifiers) {
        // Without an EntityManager this logs a warning and returns an empty list instead of
        // throwing.
        final EntityManager entityManager = getEntityManager(ao);
        if (entityManager != null) {
            return selectEntityIdColumnsWithSQL(entityManager, entityType, columns, whereColumn, identifiers);
        } else {
            LOG.warn("Can't get the EntityManager for querying the database!");
            return Collections.emptyList();
        }
    }

    /**
     * Closes a rank gap. Among rows with the same parent, or a NULL parent when parentId is null,
     * the same pkey and the same issue type, every rank above the given rank is decreased by 1.
     * For example, with rank 5, ranks 6 and 7 become 5 and 6.
     */
    public static void updateRankWithSQL(final EntityManager entityManager,
                                         final Class<? extends RawEntity<?>> entityType,
                                         final String parentIdColumn,
                                         final String rankColumn,
                                         final String pkeyColumn,
                                         final String issueTypeColumn,
                                         final Long parentId,
                                         final long rank,
                                         final long pkeyId,
                                         final String issueTypeId) {
        final String tableName = entityManager.getProvider().withSchema(entityManager.getTableNameConverter().getName(entityType));
        final String quotedParentId = quoteForRankUpdate(parentIdColumn);
        final String quotedRank = quoteForRankUpdate(rankColumn);
        final String quotedPkey = quoteForRankUpdate(pkeyColumn);
        final String quotedIssueType = quoteForRankUpdate(issueTypeColumn);
        // ProjectId long but issue type is String so it is bound as a statement parameter
        final String quotedIssueTypeId = "?";

        // A null parentId selects the "IS NULL" query, because "= null" never matches in SQL.
        // orElse builds the no-parent string in every case, but only the chosen one is run.
        String sql = Optional.ofNullable(parentId)
                .map(p -> getUpdateRankWithParentQuery(parentId, rank, pkeyId, tableName, quotedParentId, quotedRank, quotedPkey, quotedIssueType, quotedIssueTypeId))
                .orElse(getUpdateRankQuery(rank, pkeyId, tableName, quotedParentId, quotedRank, quotedPkey, quotedIssueType, quotedIssueTypeId));

        try (Connection conn = entityManager.getProvider().getConnection();
             PreparedStatement statement = entityManager.getProvider().preparedStatement(conn, sql)) {
            // The issue type id is the only placeholder in either query, so it is always parameter
            // index 1.
            statement.setString(1, issueTypeId);
            statement.executeUpdate();
        } catch (SQLException e) {
            // SQL errors are logged and not rethrown, so the method returns normally whether or
            // not the update succeeded.
            LOG.error(e.getMessage(), e);
        }
    }

    @NotNull
    private static String getUpdateRankWithParentQuery(Long parentId, long rank, long pkeyId, String tableName, String quotedParentId, String quotedRank, String quotedPkey, String quotedIssueType, String quotedIssueTypeId) {
        // Numeric values are written inline. The issue type placeholder and the strict "rank >"
        // condition leave the removed row's own rank untouched.
        return "update " + tableName + " set " + quotedRank + " = " + quotedRank + " -1 where " + quotedParentId + "  = " + parentId + " and " + quotedPkey + " = " + pkeyId + " and " + quotedIssueType + " = " + quotedIssueTypeId + " and " + quotedRank + " > " + rank;
    }

    @NotNull
    private static String getUpdateRankQuery(long rank, long pkeyId, String tableName, String quotedParentId, String quotedRank, String quotedPkey, String quotedIssueType, String quotedIssueTypeId) {
        // Same update as the parent variant, but it matches rows that have no parent.
        return "update " + tableName + " set " + quotedRank + " = " + quotedRank + " -1 where  " + quotedParentId + " is NULL and " + quotedPkey + " = " + pkeyId + " and " + quotedIssueType + " = " + quotedIssueTypeId + " and " + quotedRank + " > " + rank;
    }

    /**
     * Quotes a column for the rank update. MySQL gets backticks and SQL Server gets double quotes,
     * and both are doubled when the ActiveObjects version is strictly between 0.23.3 and 0.28.5.
     * Oracle gets the bare name, and every other known type, including Postgres, gets double
     * quotes.
     */
    public static String quoteForRankUpdate(String inp) {
        final String dbType = getDatabaseTypeOfSystemInfo();
        if (dbType != null) {
            final String db = dbType.toLowerCase();
            // MySQL is checked before SQL Server. Neither marker contains the other, so the order
            // decides nothing between those two.
            if (db.contains(MYSQL)) {
                if (isActiveObjectsPluginVersionBuggy1()) {
                    return "``" + inp + "``";
                }
                return "`" + inp + "`";
            } else if (db.contains(SQLSERVER)) {
                if (isActiveObjectsPluginVersionBuggy1()) {
                    return "\"\"" + inp + "\"\"";
                }
                return "\"" + inp + "\"";
            } else if (db.contains(ORACLE)) {
                return inp;
            } else {
                return "\"" + inp + "\"";
            }
        }
        return inp;
    }


    /**
     * Selects the given columns as integers, either from every row or only from rows whose
     * whereColumn is in the identifiers. Large identifier lists run one SELECT per chunk and the
     * rows are appended in order.
     */
    public static List<Integer[]> selectEntityIdColumnsWithSQL(final EntityManager entityManager,
                                                               final Class<? extends RawEntity<?>> entityType,
                                                               final String[] columns,
                                                               final String whereColumn,
                                                               final Integer... identifiers) {
        final DatabaseProvider provider = entityManager.getProvider();
        final String tableName = provider.withSchema(entityManager.getTableNameConverter().getName(entityType));
        LOG.debug("        ^^^^^^^^^^^ Querying table '{}' for entity IDs...", tableName);
        // Each column goes through provider.processID, and the order of the columns sets the order
        // of the values in each returned Integer array.
        final String columnsClause = Arrays.stream(columns).map(c -> provider.processID(c)).collect(Collectors.joining(", "));
        final String selectClause = "SELECT " + columnsClause + " FROM " + tableName;
        // With no whereColumn, or with no identifiers, no filter is applied and the whole table is
        // read.
        if (whereColumn == null || identifiers.length <= 0) {
            LOG.debug("        ^^^^^^^^^^^ Fetching All Entity Ids from '{}'...", entityType.getSimpleName());
            return executeSelectBatch(entityManager, selectClause, columns.length);
        } else {
            // The Integer identifiers are written as plain numbers inside the IN list.
            String whereTmpl = provider.processID(whereColumn) + " in (%s)";
            final int paramBatchSize = isOracle() ? ORACLE_MAX_IN : PARAMS_BATCH_SIZE;

            if (identifiers.length > paramBatchSize) {
                final List<Integer[]> result = new ArrayList<>();
                for (Object[] chunk : ArrayUtils.splitArray(identifiers, paramBatchSize)) {
                    String sql = selectClause + " WHERE " + String.format(whereTmpl, Joiner.on(", ").join(chunk));
                    LOG.debug("        ^^^^^^^^^^^ Fetching {} Entity Ids from '{}'...", chunk.length, entityType.getSimpleName());
                    final List<Integer[]> rs = executeSelectBatch(entityManager, sql, columns.length);
                    result.addAll(rs);
                }
                return result;
            } else {
                String sql = selectClause + " WHERE " + String.format(whereTmpl, Joiner.on(", ").join(identifiers));
                LOG.debug("        ^^^^^^^^^^^ Fetching {} Entity Ids from '{}'...", identifiers.length, entityType.getSimpleName());
                return executeSelectBatch(entityManager, sql, columns.length);
            }
        }
    }

    /**
     * Substring check on the lowercased system database type. A null type gives false, as in the
     * three checks below.
     */
    public static boolean isOracle() {
        final String databaseTypeOfSystemInfo = getDatabaseTypeOfSystemInfo();
        if (databaseTypeOfSystemInfo != null) {
            return databaseTypeOfSystemInfo.toLowerCase().contains(ORACLE);
        }
        return false;
    }

    public static boolean isMSSQL() {
        final String databaseTypeOfSystemInfo = getDatabaseTypeOfSystemInfo();
        if (databaseTypeOfSystemInfo != null) {
            return databaseTypeOfSystemInfo.toLowerCase().contains(SQLSERVER);
        }
        return false;
    }

    public static boolean isPostgres() {
        final String databaseTypeOfSystemInfo = getDatabaseTypeOfSystemInfo();
        if (databaseTypeOfSystemInfo != null) {
            return databaseTypeOfSystemInfo.toLowerCase().contains(POSTGRES);
        }
        return false;
    }

    public static boolean isMySql() {
        final String databaseTypeOfSystemInfo = getDatabaseTypeOfSystemInfo();
        if (databaseTypeOfSystemInfo != null) {
            return databaseTypeOfSystemInfo.toLowerCase().contains(MYSQL);
        }
        return false;
    }

    /**
     * Executes the SQL (Expected to be select statement) and returns the results (rows) as a list of
     * Integer arrays with as many colsPerRow.
     */
    private static List<Integer[]> executeSelectBatch(final EntityManager em, final String selectSQL,
                                                      final int colsPerRow) {
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = em.getProvider().getConnection();
            statement = em.getProvider().preparedStatement(conn, selectSQL);
            // The result set is not closed explicitly. Closing the statement in the finally block
            // closes it, as JDBC specifies.
            final ResultSet resultSet = statement.executeQuery();
            final List<Integer[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                final Integer[] row = new Integer[colsPerRow];
                for (int i = 0; i < colsPerRow; i++) {
                    // JDBC columns are numbered from 1. getInt returns 0 for SQL NULL, so a NULL
                    // column reads as 0 and not as null.
                    row[i] = resultSet.getInt(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            LOG.error("Error executing select batch statement", e);
            throw new RuntimeException(e);
        } finally {
            // An exception thrown while closing replaces any exception already leaving the try
            // block, so a close failure can hide the original query error.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.error("Error closing connection", e);
                    throw new RuntimeException(e);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    LOG.error("Error closing statement", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Deletes the rows of the entity's table that match whereClause with a plain JDBC statement
     * and returns the number of rows removed. whereClause is appended exactly as given after "
     * WHERE ".
     */
    private static <K> int executeDeleteStmt(final EntityManager em, final Class<? extends RawEntity<K>> entityType,
                                             final String whereClause) {
        int rowsAffected = 0;
        Connection conn = null;
        PreparedStatement statement = null;
        final StringBuilder deleteSql = new StringBuilder("DELETE FROM ");
        deleteSql.append(em.getProvider().withSchema(em.getNameConverters().getTableNameConverter().getName(entityType)));
        deleteSql.append(" WHERE ");
        deleteSql.append(whereClause);
        try {
            conn = em.getProvider().getConnection();
            statement = em.getProvider().preparedStatement(conn, deleteSql.toString());
            rowsAffected = statement.executeUpdate();
            return rowsAffected;
        } catch (SQLException e) {
            LOG.error("Error executing SQL delete statement", e);
            throw new RuntimeException(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.error("Error closing connection", e);
                    throw new RuntimeException(e);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    LOG.error("Error closing statement", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns the static em when it is set. Otherwise it loads one DbProvider entity and returns
     * the EntityManager that entity exposes, or null when no DbProvider row exists. Callers handle
     * that null in different ways: they return 0, return an empty list or throw.
     */
    public static EntityManager getEntityManager(final ActiveObjects ao) {
        if (em != null) {
            return em;
        }
        // limit(1) is enough, because any DbProvider row gives access to the same EntityManager.
        DbProvider[] dbProviders = ao.find(DbProvider.class, Query.select().limit(1));
        if (org.apache.commons.lang3.ArrayUtils.isNotEmpty(dbProviders)) {
            return dbProviders[0].getEntityManager();
        }
        return null;
    }

    /**
     * Runs "UPDATE table SET assignments" with an optional WHERE clause and returns the number of
     * rows changed. A null or blank whereClause updates every row of the table.
     */
    public static int updateWithSQL(
            final EntityManager entityManager,
            final Class<? extends RawEntity<?>> entityType,
            final String assignments,
            final String whereClause
    ) {
        final String tableName = entityManager.getProvider().withSchema(entityManager.getTableNameConverter().getName(entityType));
        String sql = "UPDATE " + tableName + " SET " + assignments;

        // Only a non-blank condition is appended, so a whitespace-only string does not produce an
        // empty "WHERE".
        if (whereClause != null && !whereClause.trim().isEmpty()) {
            sql += " WHERE " + whereClause;
        }

        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = entityManager.getProvider().getConnection();
            statement = entityManager.getProvider().preparedStatement(connection, sql);
            return statement.executeUpdate();
        } catch (SQLException e) {
            LOG.error("Error executing SQL update statement", e);
            // Roll back the transaction
            if (connection != null) {
                try {
                    // The rollback is attempted before the error is rethrown. If the rollback
                    // fails, a DataAccessException wrapping the rollback error is thrown instead
                    // of the original error.
                    connection.rollback();
                } catch (SQLException ex) {
                    LOG.error("Error rolling back transaction", e);
                    // The log line records the original update error, while the thrown exception
                    // carries the rollback error.
                    throw new DataAccessException(ex);
                }
            }
            // After a rollback that succeeds, the original SQLException leaves the method wrapped
            // in a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    LOG.error("Error closing connection", e);
                    throw new DataAccessException(e);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    LOG.error("Error closing statement", e);
                    throw new DataAccessException(e);
                }
            }
        }
    }

    /**
     * Loads the entity whose ID equals id while selecting only the listed columns. It returns null
     * when there is no match and throws ActiveObjectsException when more than one row matches.
     */
    public static <T extends RawEntity<K>, K> T getByIdWithColumns(
            final ActiveObjects ao,
            final Class<T> clazz,
            final String columns,
            final int id) {
        // The column name ID is written literally and the id is bound as a parameter.
        final RawEntity[] objects = ao.find(clazz, Query.select(columns).from(clazz).where("ID = ?", id));
        if (objects.length == 1) {
            // The unchecked cast holds because find was called with clazz.
            return (T) objects[0];
        } else if (objects.length == 0) {
            return null;
        } else {
            throw new ActiveObjectsException("Found more that one object of type '" + clazz.getName() + "' for key '" + id + "'");
        }
    }

    /**
     * Merges two chunk results. Two Integers are added, and two Lists are copied into a new
     * ArrayList with first before second. Any other combination returns second unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T> T combineResults(final T first, final T second) {
        if (first instanceof Integer && second instanceof Integer) {
            return (T) Integer.valueOf((Integer) first + (Integer) second);
        }
        // Neither input list is modified, which also allows fixed-size or immutable lists such as
        // those from Arrays.asList.
        if (first instanceof List && second instanceof List) {
            final List<Object> merged = new ArrayList<>((List<?>) first);
            merged.addAll((List<?>) second);
            return (T) merged;
        }
        // For types that cannot be merged, the last chunk's result wins.
        return second;
    }

    /**
     * Returns one "?" per element, joined without spaces. Three elements give "?,?,?".
     */
    private static String generatePlaceHolders(Collection<String> list) {
        List<String> placeHolders = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            placeHolders.add("?");
        }

        // An empty collection yields an empty string, which would leave "IN ()".
        // findWithStringList prevents this by returning early for empty input.
        return String.join(",", placeHolders);
    }
}
