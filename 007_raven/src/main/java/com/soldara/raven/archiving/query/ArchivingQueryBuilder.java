package com.soldara.raven.archiving.query;

import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;

/**
 * Builds the SQL condition on the ARCHIVED column of test runs for an archive filter mode.
 */
public final class ArchivingQueryBuilder {

    private final ArchiveFilterMode mode;
    private final String column;

    private ArchivingQueryBuilder(ArchiveFilterMode mode, String tableAlias, boolean quoted) {
        // A null mode filters nothing, so the switch in buildCondition never sees null.
        this.mode = mode == null ? ArchiveFilterMode.NO_FILTER : mode;
        String columnName = quoted ? "\"ARCHIVED\"" : "ARCHIVED";
        // A null or empty alias leaves the column bare; alias "TR" with quoting gives
        // TR."ARCHIVED".
        this.column = tableAlias == null || tableAlias.isEmpty() ? columnName : tableAlias + "." + columnName;
    }

    /**
     * Keeps only the runs that are not archived.
     */
    public static ArchivingQueryBuilder withDefaultFilter(String tableAlias, boolean quoted) {
        return withFilter(ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY, tableAlias, quoted);
    }

    public static ArchivingQueryBuilder withFilter(ArchiveFilterMode mode, String tableAlias, boolean quoted) {
        return new ArchivingQueryBuilder(mode, tableAlias, quoted);
    }

    /**
     * The condition joined with the given operator, for example " AND (TR.ARCHIVED = 'N' OR ...)",
     * or an empty string when the mode keeps every run.
     */
    public String buildCondition(String operator) {
        switch (mode) {
            case NOT_ARCHIVED_ENTITIES_ONLY:
                // A NULL flag counts as not archived, as in ArchivedIssueClause.
                return " " + operator + " (" + column + " = 'N' OR " + column + " IS NULL)";
            case ARCHIVED_ENTITIES_ONLY:
                // Matches only the exact value 'Y'; 'N' and NULL rows are left out.
                return " " + operator + " " + column + " = 'Y'";
            default:
                return "";
        }
    }
}
