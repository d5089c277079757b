// Stand-in for the Jira host: a successful service outcome carrying its value.
package com.atlassian.jira.startup;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * The outcome of an in-memory service call that succeeded, with the value it answers.
 */
final class InMemoryServiceOutcome<T> extends ServiceResultImpl implements ServiceOutcome<T> {

    private final T value;

    InMemoryServiceOutcome(T value) {
        super(new SimpleErrorCollection());
        this.value = value;
    }

    @Override
    public T getReturnedValue() {
        return value;
    }

    @Override
    public T get() {
        return value;
    }
}
