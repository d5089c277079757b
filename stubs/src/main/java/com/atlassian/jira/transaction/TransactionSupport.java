// Stand-in for the Jira host API (com.atlassian.jira.transaction).
package com.atlassian.jira.transaction;

/**
 * Starts database transactions.
 */
public interface TransactionSupport
{
    Transaction begin();
}
