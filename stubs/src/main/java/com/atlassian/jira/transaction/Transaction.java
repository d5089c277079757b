// Stand-in for the Jira host API (com.atlassian.jira.transaction).
package com.atlassian.jira.transaction;

/**
 * A database transaction of the host.
 */
public interface Transaction
{
    void commit();

    void rollback();

    void finallyRollbackIfNotCommitted();

    void runAfterSuccessfulCommit(Runnable runnable);
}
