package com.soldara.raven.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Helpers to read nullable columns and to write values and IN conditions into plain SQL.
 */
public final class ResultSetHelper {

    private ResultSetHelper() {
    }

    public static Long getNullableLong(ResultSet rs, String column) throws SQLException {
        // getLong gives 0 for SQL NULL, so wasNull must be checked right after this read and
        // before any other column is read.
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Same rule as getNullableLong: getInt gives 0 for NULL.
     */
    public static Integer getNullableInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * alias.column IN (values), the values as written.
     */
    public static String buildInCondition(DAOContext daoContext, String alias, String column, Collection<?> values) {
        // Only the column is quoted; the alias is written as given, e.g. "tr.<quoted column>".
        return daoContext.buildInClause(alias + "." + daoContext.getColumnName(column), values);
    }

    /**
     * Same as buildInCondition.
     */
    public static String buildInClause(DAOContext daoContext, String alias, String column, Collection<?> values) {
        return buildInCondition(daoContext, alias, column, values);
    }

    /**
     * A string literal of the value, for comparisons with string columns.
     */
    public static String toSqlValue(Object value) {
        // Doubles single quotes: O'Brien gives 'O''Brien'. Null becomes the text 'null' through
        // String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public static String toSqlList(Collection<?> values) {
        // Literals joined by ", ": [1, 2] gives '1', '2'. An empty collection gives an empty
        // string.
        return values.stream().map(ResultSetHelper::toSqlValue).collect(Collectors.joining(", "));
    }
}
