// Stand-in for the Atlassian app migration API (com.atlassian.migration).
package com.atlassian.migration.app;

/**
 * Describes one piece of data of an app to migrate.
 */
public interface AppDataDetails {
}
