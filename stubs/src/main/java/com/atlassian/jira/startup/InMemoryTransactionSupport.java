// Stand-in for the Jira host's transactions: the launched host keeps its data in memory, so there is nothing to roll back.
package com.atlassian.jira.startup;

import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.TransactionSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Transactions of the in-memory host: a commit runs the tasks waiting for it; a rollback drops them.
 */
public class InMemoryTransactionSupport implements TransactionSupport {

    @Override
    public Transaction begin() {
        return new Transaction() {
            private final List<Runnable> afterCommit = new ArrayList<>();
            private boolean ended;

            @Override
            public void commit() {
                ended = true;
                afterCommit.forEach(Runnable::run);
                afterCommit.clear();
            }

            @Override
            public void rollback() {
                ended = true;
                afterCommit.clear();
            }

            @Override
            public void finallyRollbackIfNotCommitted() {
                if (!ended) {
                    rollback();
                }
            }

            @Override
            public void runAfterSuccessfulCommit(Runnable runnable) {
                afterCommit.add(runnable);
            }
        };
    }
}
