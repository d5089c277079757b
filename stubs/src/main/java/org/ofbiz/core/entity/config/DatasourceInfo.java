// Stand-in for the Jira host API (org.ofbiz).
package org.ofbiz.core.entity.config;

import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;

/**
 * Describes the configured data source.
 */
public interface DatasourceInfo {
    DatabaseType getDatabaseTypeFromJDBCConnection();
}
