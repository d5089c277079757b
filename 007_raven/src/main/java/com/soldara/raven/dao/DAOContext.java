package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import net.java.ao.RawEntity;

/**
 * Names, clauses and plain SQL execution against the database of the plug-in's entities, in the
 * dialect of that database. The several spellings of each operation are used by different callers.
 */
@RavenComponent
public interface DAOContext {

    /**
     * Reads the rows of a query into a value.
     */
    @FunctionalInterface
    interface ResultSetReader<T> {
        /**
         * May throw SQLException; executeQuery then logs it and returns its default value.
         */
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Full, quoted name of the table of an entity.
     */
    String getTableName(Class<? extends RawEntity<?>> type);

    /**
     * Full, quoted name of a table of the host, e.g. "jiraissue".
     */
    String getTableName(String table);

    /**
     * Quoted name of a column.
     */
    String getColumnName(String column);

    /**
     * The keyword, with spaces around it, between a table or column and its alias.
     */
    String getAsKeyword();

    /**
     * The literal for a boolean in the database's dialect.
     */
    String getBooleanValue(boolean value);

    /**
     * The clause that limits a query to its first rows, for the end of the query.
     */
    String getLimitClause(int limit);

    /**
     * Suffix of the plug-in's table names in this database.
     */
    String getTableSuffix();

    /**
     * The fetch size used for queries read row by row.
     */
    int getFetchSize();

    /**
     * column IN (values), the values as written (strings already quoted); split where the
     * database limits the length of a list. Begins with a blank, so templates may put it right
     * after a keyword.
     */
    String buildInClause(String column, Collection<?> values);

    /**
     * Condition that the node column of a cluster lock names no node.
     */
    String buildNodeCondition(String column);

    /**
     * Condition that the column is not empty, in the database's dialect.
     */
    String notEmptyCondition(String column);

    /**
     * A string literal.
     */
    String quoteValue(String value);

    /**
     * Runs a query and reads its result; on an SQL error, logs it and returns the default.
     */
    <T> T executeQuery(StringBuilder query, ResultSetReader<T> reader, T defaultValue);

    /**
     * Runs a query whose "?" placeholders take the parameters, in order.
     */
    <T> T executeQuery(StringBuilder query, ResultSetReader<T> reader, T defaultValue, Object... params);

    <T> T executeQueryWithFetchSize(StringBuilder query, ResultSetReader<T> reader, T defaultValue, int fetchSize);

    /**
     * The number in the first column of the first row.
     */
    int executeCountQuery(StringBuilder query);

    /**
     * Runs an update or delete and returns the number of rows it changed.
     */
    int executeUpdate(StringBuilder query);

    /**
     * Every default method below only delegates to an abstract method. Change behavior there, so
     * all spellings stay in step. This one shares executeQuery's handling: on an SQL error the
     * default comes back.
     */
    default <T> T runQuery(StringBuilder query, ResultSetReader<T> reader, T defaultValue) {
        return executeQuery(query, reader, defaultValue);
    }

    /**
     * Same as runQuery and executeQuery.
     */
    default <T> T query(StringBuilder query, ResultSetReader<T> reader, T defaultValue) {
        return executeQuery(query, reader, defaultValue);
    }

    /**
     * The next four spellings all give the quoted entity table name.
     */
    default String tableName(Class<? extends RawEntity<?>> type) {
        return getTableName(type);
    }

    default String table(Class<? extends RawEntity<?>> type) {
        return getTableName(type);
    }

    default String entityTableName(Class<? extends RawEntity<?>> type) {
        return getTableName(type);
    }

    default String getEntityTableName(Class<? extends RawEntity<?>> type) {
        return getTableName(type);
    }

    /**
     * The next six spellings take a host table name such as "jiraissue", not an entity class.
     */
    default String jiraTableName(String table) {
        return getTableName(table);
    }

    default String jiraTable(String table) {
        return getTableName(table);
    }

    default String getJiraTableName(String table) {
        return getTableName(table);
    }

    default String fullTableName(String table) {
        return getTableName(table);
    }

    /**
     * Despite its name, gives the full table name, like getTableName(String).
     */
    default String quoteTableName(String table) {
        return getTableName(table);
    }

    default String quoteTable(String table) {
        return getTableName(table);
    }

    /**
     * The host's issue table; the next three spellings give the same.
     */
    default String getIssueTableName() {
        return getTableName("jiraissue");
    }

    default String issueTableName() {
        return getIssueTableName();
    }

    default String jiraIssueTable() {
        return getIssueTableName();
    }

    default String getJiraIssueTable() {
        return getIssueTableName();
    }

    /**
     * The next fifteen spellings all quote a column name the same way, host or entity column
     * alike.
     */
    default String column(String column) {
        return getColumnName(column);
    }

    default String entityColumnName(String column) {
        return getColumnName(column);
    }

    default String getEntityColumnName(String column) {
        return getColumnName(column);
    }

    default String fieldName(String column) {
        return getColumnName(column);
    }

    default String processColumn(String column) {
        return getColumnName(column);
    }

    default String processColumnName(String column) {
        return getColumnName(column);
    }

    default String quoteColumn(String column) {
        return getColumnName(column);
    }

    default String quoteColumnName(String column) {
        return getColumnName(column);
    }

    default String getQuotedColumnName(String column) {
        return getColumnName(column);
    }

    default String jiraColumn(String column) {
        return getColumnName(column);
    }

    default String jiraColumnName(String column) {
        return getColumnName(column);
    }

    default String getJiraColumnName(String column) {
        return getColumnName(column);
    }

    /**
     * Quotes any column; it does not tie the column to the issue table.
     */
    default String getIssueColumnName(String column) {
        return getColumnName(column);
    }

    /**
     * The next six spellings give the same alias keyword, spaces included.
     */
    default String asKeyword() {
        return getAsKeyword();
    }

    default String aliasKeyword() {
        return getAsKeyword();
    }

    default String aliasSeparator() {
        return getAsKeyword();
    }

    default String getAliasKeyword() {
        return getAsKeyword();
    }

    default String getAliasSeparator() {
        return getAsKeyword();
    }

    default String getColumnAliasKeyword() {
        return getAsKeyword();
    }

    /**
     * The next four spellings build the same IN clause. Values are written as given, so string
     * values must already be literals, e.g. from ResultSetHelper.toSqlValue.
     */
    default String buildIdInClause(String column, Collection<?> values) {
        return buildInClause(column, values);
    }

    default String buildInCondition(String column, Collection<?> values) {
        return buildInClause(column, values);
    }

    default String inClause(String column, Collection<?> values) {
        return buildInClause(column, values);
    }

    default String inValuesClause(String column, Collection<?> values) {
        return buildInClause(column, values);
    }
}
