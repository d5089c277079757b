// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

/**
 * Takes one element.
 */
public interface Consumer<T> {
    void consume(T element);
}
