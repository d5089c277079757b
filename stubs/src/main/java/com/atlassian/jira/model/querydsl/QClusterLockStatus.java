// Stand-in for the Jira host API (com.atlassian.jira.model.querydsl).
package com.atlassian.jira.model.querydsl;

/**
 * The host's table of cluster locks.
 */
public class QClusterLockStatus
{
    public static final QClusterLockStatus CLUSTER_LOCK_STATUS = new QClusterLockStatus("clusterlockstatus");

    private final String tableName;

    public QClusterLockStatus(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }
}
