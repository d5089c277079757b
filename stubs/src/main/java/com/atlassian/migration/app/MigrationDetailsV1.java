// Stand-in for the Atlassian app migration API (com.atlassian.migration).
package com.atlassian.migration.app;

/**
 * The details of the migration a transfer belongs to.
 */
public class MigrationDetailsV1 {
}
