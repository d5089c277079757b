// Stand-in for the Jira host API (com.atlassian.jira.bc).
package com.atlassian.jira.bc;

/**
 * A service result carrying a value.
 */
public interface ServiceOutcome<T> extends ServiceResult
{
    T getReturnedValue();

    T get();
}
