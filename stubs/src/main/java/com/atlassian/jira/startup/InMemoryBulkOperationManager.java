// Stand-in for the Jira host: in-memory bulk operations.
package com.atlassian.jira.startup;

import com.atlassian.jira.bulkedit.BulkOperationManager;
import com.atlassian.jira.bulkedit.operation.BulkOperation;
import com.atlassian.jira.bulkedit.operation.ProgressAwareBulkOperation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the bulk operations added, by operation name (an i18n key), in the order they were added; adding a name
 * again replaces its operation.
 */
public class InMemoryBulkOperationManager implements BulkOperationManager {

    private final Map<String, Class<? extends BulkOperation>> operations = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Class<? extends ProgressAwareBulkOperation>> progressAwareOperations =
            Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void addBulkOperation(String operationName, Class<? extends BulkOperation> componentClass) {
        operations.put(operationName, componentClass);
    }

    @Override
    public void addProgressAwareBulkOperation(String operationName, Class<? extends ProgressAwareBulkOperation> componentClass) {
        progressAwareOperations.put(operationName, componentClass);
    }

    /** A new instance of the progress-aware operation added under that name; null when none was added. */
    @Override
    public ProgressAwareBulkOperation getProgressAwareOperation(String operationName) {
        Class<? extends ProgressAwareBulkOperation> operation = progressAwareOperations.get(operationName);
        if (operation == null) {
            return null;
        }
        try {
            return operation.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Bulk operation " + operationName + " cannot be created", e);
        }
    }
}
