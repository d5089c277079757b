// Stand-in for the Atlassian SAL API (com.atlassian.sal).
package com.atlassian.sal.api.transaction;

/**
 * Work to run in one transaction.
 */
public interface TransactionCallback<T> {

    T doInTransaction();
}
