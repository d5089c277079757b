// Stand-in for the Jira host API (com.atlassian.jira.bulkedit).
package com.atlassian.jira.bulkedit;

import com.atlassian.jira.bulkedit.operation.BulkOperation;
import com.atlassian.jira.bulkedit.operation.ProgressAwareBulkOperation;

/**
 * Holds the bulk operations offered on the bulk change screens.
 */
public interface BulkOperationManager
{
    void addBulkOperation(String operationName, Class<? extends BulkOperation> componentClass);

    void addProgressAwareBulkOperation(String operationName, Class<? extends ProgressAwareBulkOperation> componentClass);

    /**
     * The progress-aware operation added under that name, null when there is none.
     */
    ProgressAwareBulkOperation getProgressAwareOperation(String operationName);
}
