package com.soldara.raven.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Iterables;
import com.soldara.raven.dao.DAOContext;
import com.soldara.raven.util.ActiveObjectsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAOContext on the entity manager of the plug-in's ActiveObjects.
 */
public class DAOContextImpl implements DAOContext {

    private static final Logger logger = LoggerFactory.getLogger(DAOContextImpl.class);

    private static final int FETCH_SIZE = 1_000;
    private static final int MAX_IN_VALUES = 1_000;
    /**
     * Columns of the host's tables that callers name in upper case through {@link #getColumnName(String)}; the
     * plug-in's entity columns are in upper case, the host's columns on PostgreSQL in lower case.
     */
    private static final Set<String> HOST_COLUMNS = Set.of("PROPERTY_KEY", "STRINGVALUE", "CUSTOMFIELD", "SOURCE", "DESTINATION");

    private final ActiveObjects activeObjects;

    public DAOContextImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    private EntityManager entityManager() {
        EntityManager entityManager = ActiveObjectsUtil.getEntityManager(activeObjects);
        if (entityManager == null) {
            throw new ActiveObjectsException("Error loading Entity Manager");
        }
        return entityManager;
    }

    private DatabaseProvider provider() {
        return entityManager().getProvider();
    }

    private boolean isDialect(String name) {
        // The dialect is read from the lower-cased provider class name, so "postgres" matches any
        // provider class whose name contains it.
        return provider().getClass().getSimpleName().toLowerCase().contains(name);
    }

    @Override
    public String getTableName(Class<? extends RawEntity<?>> type) {
        EntityManager entityManager = entityManager();
        return entityManager.getProvider().withSchema(entityManager.getTableNameConverter().getName(type));
    }

    @Override
    public String getTableName(String table) {
        return provider().withSchema(table);
    }

    @Override
    public String getColumnName(String column) {
        // Only the host columns listed above change case; the plug-in's own columns pass through
        // as given.
        return provider().processID(HOST_COLUMNS.contains(column) ? hostColumn(column) : column);
    }

    @Override
    public String getJiraColumnName(String column) {
        return provider().processID(hostColumn(column));
    }

    @Override
    public String jiraColumn(String column) {
        return getJiraColumnName(column);
    }

    @Override
    public String jiraColumnName(String column) {
        return getJiraColumnName(column);
    }

    @Override
    public String getIssueColumnName(String column) {
        return getJiraColumnName(column);
    }

    /** The name of a column of the host's tables as the database keeps it. */
    private String hostColumn(String column) {
        return isDialect("postgres") ? column.toLowerCase(Locale.ROOT) : column;
    }

    @Override
    public String getAsKeyword() {
        // Oracle does not accept AS before a table alias, so a single space takes its place.
        return isDialect("oracle") ? " " : " AS ";
    }

    @Override
    public String getBooleanValue(boolean value) {
        if (isDialect("postgres")) {
            return value ? "TRUE" : "FALSE";
        }
        return value ? "1" : "0";
    }

    @Override
    public String getLimitClause(int limit) {
        if (isDialect("sqlserver")) {
            // SQL Server accepts OFFSET with FETCH only after an ORDER BY, so any query that uses
            // this clause must be ordered.
            return "OFFSET 0 ROWS FETCH NEXT " + limit + " ROWS ONLY";
        }
        if (isDialect("oracle")) {
            return "FETCH FIRST " + limit + " ROWS ONLY";
        }
        return "LIMIT " + limit;
    }

    @Override
    public String getTableSuffix() {
        return "";
    }

    @Override
    public int getFetchSize() {
        return FETCH_SIZE;
    }

    @Override
    public String buildInClause(String column, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            // A null or empty set gives a condition true for no row, so the query stays valid and
            // returns nothing.
            return " 1 = 0";
        }
        List<String> parts = new ArrayList<>();
        // Each IN list holds at most 1000 values, the limit Oracle puts on one list. For example,
        // 2500 values give three lists joined by OR.
        for (List<?> batch : Iterables.partition(values, MAX_IN_VALUES)) {
            parts.add(column + " IN (" + batch.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")");
        }
        return " " + (parts.size() == 1 ? parts.get(0) : "(" + String.join(" OR ", parts) + ")");
    }

    @Override
    public String buildNodeCondition(String column) {
        // The OR is not wrapped in parentheses, so a caller that joins this with AND must add
        // them.
        return column + " IS NULL OR " + column + " = ''";
    }

    @Override
    public String notEmptyCondition(String column) {
        if (isDialect("oracle")) {
            // Oracle stores an empty string as NULL, so the null test alone covers both cases.
            return column + " IS NOT NULL";
        }
        if (isDialect("sqlserver")) {
            // DATALENGTH counts stored bytes. A value of only spaces, which SQL Server compares
            // equal to '', therefore still counts as not empty.
            return column + " IS NOT NULL AND DATALENGTH(" + column + ") > 0";
        }
        return column + " IS NOT NULL AND " + column + " <> ''";
    }

    @Override
    public String quoteValue(String value) {
        // Doubling each quote keeps it inside the literal, so it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public <T> T executeQuery(StringBuilder query, ResultSetReader<T> reader, T defaultValue) {
        return run(query, reader, defaultValue, 0);
    }

    @Override
    public <T> T executeQuery(StringBuilder query, ResultSetReader<T> reader, T defaultValue, Object... params) {
        return run(query, reader, defaultValue, 0, params);
    }

    @Override
    public <T> T executeQueryWithFetchSize(StringBuilder query, ResultSetReader<T> reader, T defaultValue,
            int fetchSize) {
        return run(query, reader, defaultValue, fetchSize);
    }

    private <T> T run(StringBuilder query, ResultSetReader<T> reader, T defaultValue, int fetchSize,
            Object... params) {
        DatabaseProvider provider = provider();
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = provider.preparedStatement(connection, query)) {
            if (fetchSize > 0) {
                // A fetch size of 0 leaves the driver's default. Parameters are numbered from 1,
                // in the order of the ? marks.
                statement.setFetchSize(fetchSize);
            }
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return reader.read(rs);
            }
        } catch (SQLException e) {
            logger.error("Error executing query {}", query, e);
            // A failed query is only logged. The caller gets defaultValue and cannot tell the
            // failure from a real result equal to it.
            return defaultValue;
        }
    }

    @Override
    public int executeCountQuery(StringBuilder query) {
        return executeQuery(query, rs -> rs.next() ? rs.getInt(1) : 0, 0);
    }

    @Override
    public int executeUpdate(StringBuilder query) {
        DatabaseProvider provider = provider();
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = provider.preparedStatement(connection, query)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error executing update {}", query, e);
            // Unlike a query, a failed update is rethrown, so the caller sees that nothing was
            // changed.
            throw new ActiveObjectsException(e);
        }
    }
}
