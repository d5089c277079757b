// Stand-in for the Jira host API (org.ofbiz).
package org.ofbiz.core.entity.jdbc.dbtype;

/**
 * The type of the database behind a connection.
 */
public interface DatabaseType {
}
