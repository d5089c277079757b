package com.soldara.raven.archiving.query;

import com.soldara.raven.archiving.platform.ArchivePlatform;

/**
 * SQL condition keeping only the Jira issues (jiraissue rows under an alias) that are not archived.
 * Where Jira has no issue archiving, every issue is kept.
 */
public final class ArchivedIssueClause {

    private final String alias;

    private ArchivedIssueClause(String alias) {
        this.alias = alias;
    }

    public static ArchivedIssueClause forAlias(String alias) {
        return new ArchivedIssueClause(alias);
    }

    /**
     * The bare condition, "1=1" where issue archiving is not supported.
     */
    public String toCondition() {
        if (!ArchivePlatform.isIssueArchivingSupported()) {
            return "1=1";
        }
        String column = alias + ".ARCHIVED";
        // A NULL flag counts as not archived, e.g. alias "ji" gives "(ji.ARCHIVED = 'N' OR
        // ji.ARCHIVED IS NULL)".
        return "(" + column + " = 'N' OR " + column + " IS NULL)";
    }

    /**
     * The condition after the given prefix (for example " AND "), or an empty string where issue
     * archiving is not supported.
     */
    public String toConditionWithPrefix(String prefix) {
        // Empty instead of a prefixed "1=1", so no operator is left without a condition.
        return ArchivePlatform.isIssueArchivingSupported() ? prefix + toCondition() : "";
    }

    /**
     * The condition after the given operator, with spaces around it, or an empty string.
     */
    public String toSql(String operator) {
        // For example toSql("AND") gives " AND (ji.ARCHIVED = 'N' OR ji.ARCHIVED IS NULL)".
        return toConditionWithPrefix(" " + operator + " ");
    }
}
