package com.soldara.raven.zephyrimport.service.impl;

import com.soldara.raven.dao.DAOContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the settings that the Zephyr add-on keeps in the host's property tables (a property entry
 * by key, its value in the string or, for long values, the text table), with plain SQL through the
 * DAO context and the key as a parameter.
 */
final class ZephyrSettingsReader {

    /** The Zephyr setting that holds the id of its Test issue type. */
    static final String TEST_ISSUE_TYPE_KEY = "zephyr.testcase.issuetype";
    /** The Zephyr setting that holds the issue link type it links tests and defects with. */
    static final String ISSUE_LINK_TYPE_KEY = "zephyr.issue.link.type";

    /**
     * The order matters. The string table is tried first, and the text table only when the string
     * table gives no non-blank value.
     */
    private static final String[] VALUE_TABLES = {"propertystring", "propertytext"};

    private final DAOContext daoContext;

    ZephyrSettingsReader(final DAOContext daoContext) {
        this.daoContext = daoContext;
    }

    /**
     * The trimmed value of the setting; empty when it is not set or blank.
     */
    @Nonnull
    Optional<String> read(@Nonnull final String propertyKey) {
        for (String valueTable : VALUE_TABLES) {
            final Optional<String> value = read(propertyKey, valueTable);
            if (value.isPresent()) {
                return value;
            }
        }
        return Optional.empty();
    }

    private Optional<String> read(final String propertyKey, final String valueTable) {
        // A value row shares its id with its property entry; the join relies on it.
        final String id = daoContext.getJiraColumnName("ID");
        final StringBuilder sql = new StringBuilder()
                .append("SELECT v.").append(daoContext.getJiraColumnName("PROPERTYVALUE"))
                .append(" FROM ").append(daoContext.getTableName("propertyentry")).append(daoContext.getAsKeyword()).append("e")
                .append(" JOIN ").append(daoContext.getTableName(valueTable)).append(daoContext.getAsKeyword()).append("v")
                .append(" ON v.").append(id).append(" = e.").append(id)
                .append(" WHERE e.").append(daoContext.getJiraColumnName("PROPERTY_KEY")).append(" = ?")
                .append(" ORDER BY e.").append(id).append(" DESC");
        final String value = daoContext.executeQuery(sql, ZephyrSettingsReader::firstValue, null, propertyKey);
        // A blank value counts as unset, so the next table is tried.
        return Optional.ofNullable(StringUtils.trimToNull(value));
    }

    private static String firstValue(final ResultSet rs) throws SQLException {
        return rs.next() ? rs.getString(1) : null;
    }
}
