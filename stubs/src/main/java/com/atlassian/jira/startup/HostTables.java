// Stand-in for the Jira host: its own tables in the database, for the plug-in's SQL.
package com.atlassian.jira.startup;

import com.atlassian.activeobjects.internal.EntityManagerActiveObjects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's tables that the plug-in reads with SQL of its own, with the columns it reads, in the database of the
 * ActiveObjects stand-in (on the host they sit beside the plug-in's tables). The launcher creates them empty at
 * the start; the in-memory host writes their rows as it changes. Rows the host keeps without an id get the next
 * one. Before the tables are created (no launcher) nothing is written.
 */
public final class HostTables {

    private static final Logger logger = LoggerFactory.getLogger(HostTables.class);

    private static final List<String> TABLES = List.of(
            "jiraissue (id BIGINT PRIMARY KEY, issuenum BIGINT, project BIGINT, issuetype VARCHAR(255), archived VARCHAR(1), created TIMESTAMP)",
            "project (id BIGINT PRIMARY KEY, pkey VARCHAR(255))",
            "issuelinktype (id BIGINT PRIMARY KEY)",
            "issuelink (id BIGINT PRIMARY KEY, linktype BIGINT, source BIGINT, destination BIGINT)",
            "label (id BIGINT PRIMARY KEY, fieldid BIGINT, issue BIGINT, label VARCHAR(255))",
            "propertyentry (id BIGINT PRIMARY KEY, entity_name VARCHAR(255), entity_id BIGINT, property_key VARCHAR(255))",
            "propertynumber (id BIGINT PRIMARY KEY, propertyvalue BIGINT)",
            "propertystring (id BIGINT PRIMARY KEY, propertyvalue TEXT)",
            "propertytext (id BIGINT PRIMARY KEY, propertyvalue TEXT)",
            "customfieldvalue (id BIGINT PRIMARY KEY, issue BIGINT, customfield BIGINT, stringvalue VARCHAR(255), textvalue TEXT)",
            "customfieldoption (id BIGINT PRIMARY KEY, customfield BIGINT, customvalue VARCHAR(255))",
            "fieldscreen (id BIGINT PRIMARY KEY, name VARCHAR(255))",
            "fieldscreenscheme (id BIGINT PRIMARY KEY, name VARCHAR(255))",
            "fieldscreenlayoutitem (id BIGINT PRIMARY KEY, fieldidentifier VARCHAR(255), sequence BIGINT, fieldscreentab BIGINT)",
            "changegroup (id BIGINT PRIMARY KEY, issueid BIGINT, author VARCHAR(255), created TIMESTAMP)",
            "changeitem (id BIGINT PRIMARY KEY, groupid BIGINT, fieldtype VARCHAR(255), field VARCHAR(255), oldvalue TEXT,"
                    + " oldstring TEXT, newvalue TEXT, newstring TEXT)",
            "clusterlockstatus (id BIGINT PRIMARY KEY, lock_name VARCHAR(255), locked_by_node VARCHAR(60), update_time BIGINT)");

    private static final AtomicLong nextId = new AtomicLong(10000);
    private static volatile EntityManagerActiveObjects activeObjects;

    private HostTables() {
    }

    /** Creates the tables anew, empty, in the database of the ActiveObjects stand-in. */
    public static void create(EntityManagerActiveObjects database) throws SQLException {
        try (Connection connection = database.getEntityManager().getProvider().getConnection();
             Statement statement = connection.createStatement()) {
            for (String table : TABLES) {
                statement.execute("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
                statement.execute("CREATE TABLE " + table);
            }
        }
        nextId.set(10000);
        activeObjects = database;
    }

    /** The next id of a row the host keeps without one. */
    public static long nextId() {
        return nextId.getAndIncrement();
    }

    /**
     * Runs the statements, each with its parameters (the SQL followed by its values), in order on one connection;
     * a failure is logged and leaves the host in memory as it is.
     */
    public static void write(Object[]... statements) {
        EntityManagerActiveObjects database = activeObjects;
        if (database == null) {
            return;
        }
        try (Connection connection = database.getEntityManager().getProvider().getConnection()) {
            for (Object[] sql : statements) {
                try (PreparedStatement statement = connection.prepareStatement((String) sql[0])) {
                    for (int i = 1; i < sql.length; i++) {
                        statement.setObject(i, sql[i]);
                    }
                    statement.executeUpdate();
                }
            }
        } catch (SQLException e) {
            logger.error("Could not write the host's tables", e);
        }
    }

    /** One statement with its parameters, for {@link #write}. */
    public static Object[] sql(String sql, Object... values) {
        Object[] statement = new Object[values.length + 1];
        statement[0] = sql;
        System.arraycopy(values, 0, statement, 1, values.length);
        return statement;
    }
}
