package com.soldara.raven.zephyrimport.query;

import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;

import net.java.ao.DatabaseProvider;

/**
 * Builds the condition that selects the Zephyr schedules of one execution: a project, version,
 * cycle and folder. The values are bound as parameters, given by {@link #parameters}.
 */
public final class ZephyrWhereClauseBuilder {

    private ZephyrWhereClauseBuilder() {
    }

    /**
     * The condition, with one "?" per value of {@link #parameters}, in the same order. A folder of
     * {@link ExecutionMappingKey#DEFAULT_VALUE} also matches schedules that are in no folder.
     */
    public static String build(final DatabaseProvider provider,
                               final long projectId,
                               final long versionId,
                               final int cycleId,
                               final int folderId) {
        // processID quotes each column name as the database needs.
        final String folderColumn = provider.processID("FOLDER_ID");
        // In SQL a NULL folder never equals a bound value, hence the IS NULL test. Either form has
        // one placeholder, so parameters() keeps four values.
        final String folderClause = folderId == ExecutionMappingKey.DEFAULT_VALUE
                ? "(" + folderColumn + " IS NULL OR " + folderColumn + " = ?)"
                : folderColumn + " = ?";
        return provider.processID("PROJECT_ID") + " = ? AND "
                + provider.processID("VERSION_ID") + " = ? AND "
                + provider.processID("CYCLE_ID") + " = ? AND "
                + folderClause;
    }

    /**
     * The values of the condition made by {@link #build}, in the order of its placeholders.
     */
    public static Object[] parameters(final long projectId,
                                      final long versionId,
                                      final int cycleId,
                                      final int folderId) {
        // Order must match the placeholders of build(): project, version, cycle, folder.
        return new Object[] {projectId, versionId, cycleId, folderId};
    }
}
